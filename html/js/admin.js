// SuperSync admin page: fills #catDiv with the tabs and #content with the
// selected tab, both from the /admin servlet.

var currentTab = null;
var refreshTimer = null;

function get(url, done) {
	var r = new XMLHttpRequest();
	r.open('GET', url, true);
	r.onreadystatechange = function() {
		if (r.readyState == 4)
			done(r.status == 200 ? r.responseText : 'Error ' + r.status + ' ' + r.statusText, r.status);
	};
	r.send(null);
}

// runs the scripts of html put in with innerHTML
function runScripts(el) {
	var scripts = el.getElementsByTagName('script');
	for (var i = 0; i < scripts.length; i++)
		eval(scripts[i].text);
}

function showTabs(info) {
	var cat = document.getElementById('catDiv');
	var html = '<ul class="tabs">';
	for (var i = 0; i < info.tabs.length; i++) {
		var t = info.tabs[i];
		html += '<li' + (i == info.category ? ' class="selected"' : '') + '>'
			+ '<a href="#" onclick="loadTab(\'' + t + '\'); return false;">' + t + '</a></li>';
	}
	cat.innerHTML = html + '</ul>';
}

function loadTab(tab) {
	currentTab = tab;
	if (refreshTimer != null) {
		clearTimeout(refreshTimer);
		refreshTimer = null;
	}
	get('/admin?cmd=info&tab=' + encodeURIComponent(tab), function(text, status) {
		if (status == 200)
			showTabs(JSON.parse(text));
	});
	get('/admin?tab=' + encodeURIComponent(tab) + '&ajax=1', function(text) {
		if (tab != currentTab)
			return;
		var content = document.getElementById('content');
		content.innerHTML = text;
		runScripts(content);
		if (text.indexOf('<!--LIVEREFRESH-->') != -1)
			refreshTimer = setTimeout(function() { loadTab(tab); }, 5000);
	});
}

// loads a command's answer into the tab's #data element
function ajax(params) {
	get('/admin?' + params + '&ajax=1', function(text) {
		var data = document.getElementById('data');
		if (data == null)
			return;
		if (data.tagName.toLowerCase() == 'textarea')
			data.value = text;
		else
			data.innerHTML = text;
	});
}

function displayAlert(title, message) {
	alert(title + '\n\n' + message);
}

function startRescan() {
	get('/admin?cmd=rescan&ajax=1', function() {
		loadTab('Status');
	});
}

function checkVersion() {
	get('/admin?cmd=version', function(text, status) {
		if (status != 200) {
			displayAlert('Version check', text);
			return;
		}
		var v = JSON.parse(text);
		if (v.state == 'Yes') {
			if (v.quickUpdate && confirm(v.title + '\n\n' + v.body + '\n\nUpdate now?'))
				askUpdate();
			else
				displayAlert(v.title, v.body);
		} else if (v.state == 'No') {
			displayAlert('Version check', 'You are using the latest version.');
		} else {
			displayAlert('Version check', v.error);
		}
		loadTab('Status');
	});
}

function askUpdate() {
	get('/admin?cmd=application_update', function(text, status) {
		if (status == 200 && JSON.parse(text).state == 'InProgress')
			upgradingSuccess();
		else
			displayAlert('Update', text);
	});
}

// counts down while the server upgrades and restarts, then reloads
function upgradingSuccess() {
	var seconds = 120;
	var content = document.getElementById('content');
	var tick = function() {
		content.innerHTML = '<h2>Upgrade in progress. The page reloads in ' + seconds + ' seconds.</h2>';
		if (seconds-- <= 0)
			location.href = '/admin';
		else
			setTimeout(tick, 1000);
	};
	if (refreshTimer != null)
		clearTimeout(refreshTimer);
	currentTab = null;
	tick();
}

window.onload = function() {
	var m = /[?&]tab=([^&]*)/.exec(location.search);
	loadTab(m ? decodeURIComponent(m[1]) : 'Status');
};

// no YUI here: admin.js drives the admin page

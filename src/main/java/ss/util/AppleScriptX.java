/*
 * Evaluates the script in-process through the javax.script engine registered as "AppleScript",
 * looking it up again on each exec while absent, and falls back to the osascript file route
 * otherwise.
 */
package ss.util;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import ss.util.log.DebugLog;

public class AppleScriptX extends AppleScript {

	static ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName("AppleScript");

	public AppleScriptX(String s) {
		super(s);
	}

	public AppleScriptX() {
		super();
	}

	// evaluates with the AppleScript engine when available, else falls back to osascript
	@Override
	public String exec() throws Exception {
		if (scriptEngine == null) {
			scriptEngine = new ScriptEngineManager().getEngineByName("AppleScript");
		}
		if (scriptEngine != null) {
			// result becomes the returned value's text, or empty for null; err is not touched on
			// this path.
			Object test = scriptEngine.eval(script);
			DebugLog.println(test);
			if (test != null)
				result = test.toString();
			else
				result = "";
			return result;
		}
		return super.exec();
	}

}

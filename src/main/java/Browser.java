import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle entry point. It detects the handset once, sets up Globals and starts the canvas on the
 * first start after creation or after destroyApp.
 */
public class Browser extends MIDlet
{
	public Display display;
	
	public boolean paused;
	
	public static BrowserCanvas canvas;
	
	public static boolean started = true;
	
	public void startApp()
	{
		display = Display.getDisplay(this);
		// A resume after pauseApp only clears the flag. Detection and the canvas are not rebuilt;
		// only the Display is fetched again.
		if (paused)
		{
			paused = false;
			return;
		}
		// The static flag blocks a second initialisation. destroyApp sets it back to true so a
		// later start runs setup again.
		if (!started)
			return;
		started = false;
		
		Globals.appletMode = getAppProperty("applet") != null;
		
		Globals.init();
		
		Globals.platform = Globals.getSystemProperty("microedition.platform");
		
		// A null platform becomes "" and the rest is lowercased. Every test below depends on this
		// and compares against lowercase literals.
		Globals.platform = Globals.platform == null ? "" : Globals.platform.toLowerCase();
		Globals.userAgent = getAppProperty("Operette-UA");
		// Work out the handset vendor from the platform string and vendor-specific classes
		Globals.deviceType = -1;
		// These two checks run before the else-if chain. A platform that matches the chain
		// overwrites their value; for example, a Sagem agent with a Nokia platform ends up as 0.
		if (Globals.userAgent != null && Globals.userAgent.toLowerCase().indexOf("sagem") >= 0)
			Globals.deviceType = 12;
		if (Globals.platform.startsWith("vs"))
			Globals.deviceType = 11;
		if (Globals.platform.startsWith("rim wireless"))
		{
			Globals.deviceType = 10;
			Globals.smsDisabled = true;
		}
		else if (Globals.platform.indexOf("nokia") >= 0 || Globals.platform.equals("siemens_sx1") || Globals.platform.equals("sendo x") || Globals.platform.equals("panasonic x700"))
		{
			Globals.deviceType = 0;
		}
		else if (Globals.platform.indexOf("palm") >= 0)
		{
			Globals.deviceType = 7;
		}
		else if (Globals.classExists("com.siemens.mp.lcdui.Image"))
		{
			Globals.deviceType = 2;
		}
		else if (Globals.platform.indexOf("sonyericsson") >= 0 || Globals.platform.equals("symbian os") || Globals.getSystemProperty("com.sonyericsson.IMEI") != null || Globals.getSystemProperty("com.sonyericsson.imei") != null)
		{
			Globals.deviceType = 3;
		}
		else if (Globals.classExists("com.motorola.phonebook.PhoneBookRecord") || Globals.classExists("com.motorola.Dialer") || Globals.classExists("com.motorola.phone.Dialer") || Globals.classExists("com.motorola.graphics.j3d.Light") || Globals.classExists("com.motorola.lwt.ComponentScreen") || Globals.classExists("com.motorola.game.GameScreen") || Globals.classExists("com.motorola.funlight.FunLight") || Globals.classExists("com.motorola.multimedia.Lighting") || Globals.classExists("com.motorola.io.ConnectorEvent") || Globals.classExists("com.motorola.extensions.ScalableJPGImage") || Globals.getSystemProperty("batterylevel") != null || Globals.getSystemProperty("BatteryLevel") != null)
		{
			Globals.deviceType = 1;
		}
		else if (Globals.classExists("com.samsung.util.AudioClip") || Globals.classExists("com.samsung.util.LCDLight") || Globals.classExists("com.samsung.util.SM") || Globals.classExists("com.samsung.util.SMS") || Globals.classExists("com.samsung.util.Vibration"))
		{
			Globals.deviceType = 4;
		}
		// This is true only when the display has partial transparency, not just opaque and fully
		// transparent.
		Globals.alphaBlending = Display.getDisplay(this).numAlphaLevels() > 2;
		// && binds tighter than ||. This reads as (Nokia and "3220") or Palm.
		if (Globals.deviceType == 0 && Globals.platform.indexOf("3220") >= 0 || Globals.deviceType == 7)
		{
			Globals.limitedDevice = true;
		}
		if (Globals.appletMode)
		{
			Globals.layoutMode = 8;
		}
		if (Globals.deviceType == 1 || Globals.deviceType == 11 && Globals.platform.startsWith("vs"))
		{
			Globals.motorolaKeys = true;
		}
		String profile = Globals.getSystemProperty("microedition.profiles");
		if (Globals.classExists("com.sprintpcs.util.System") || profile != null && profile.indexOf("SPRINTPCS-1.0") >= 0)
		{
			Globals.sprintDevice = true;
			Globals.smsDisabled  = true;
		}
		// This must stay after the RIM and Sprint checks. They set smsDisabled, which skips the
		// messaging class probe and leaves smsSupported untouched.
		if (!Globals.smsDisabled)
			Globals.smsSupported = Globals.classExists("javax.wireless.messaging.MessageConnection") && Globals.classExists("javax.wireless.messaging.TextMessage");
		if (Globals.deviceType == 7)
		{
			Globals.palmInput = true;
			Globals.palmDisplay  = true;
			Globals.palmMenu = true;
		}
		if (Globals.platform.startsWith("sonyericssonp910"))
		{
			Globals.p910Device = true;
			Globals.uiqDevice = true;
		}
		// These override the key-repeat timing that ActionTask kind 2 uses.
		if (Globals.deviceType == 7)
		{
			Globals.repeatDelay = 1000;
			Globals.repeatInterval = 2000;
		}
		if (Globals.platform.startsWith("nokia6600/"))
		{
			Globals.nokia6600Quirk = true;
		}
		if (Globals.platform.startsWith("nokia6600/") || Globals.platform.startsWith("nokia7610/") || Globals.platform.startsWith("nokia3230/"))
		{
			Globals.oldSeries60Quirk = true;
		}
		if (Globals.platform.startsWith("nokia6630/"))
		{
			Globals.nokia6630Quirk = true;
		}
		if (Globals.platform.startsWith("nokia6630/") || Globals.platform.startsWith("nokia6280/"))
		{
			Globals.newNokiaQuirk = true;
		}
		if (Globals.platform.startsWith("nokia9"))
		{
			Globals.communicatorDevice = true;
		}
		if (Globals.platform.equals("symbian os"))
		{
			Globals.uiqDevice = true;
		}
		if (Globals.deviceType == 10)
		{
			Globals.blackBerryDevice = true;
		}
		Globals.deviceDetected = true;
		String permissions;
		if ((permissions = getAppProperty("Operette-PDP")) != null && permissions.toLowerCase().indexOf("yes") >= 0)
		{
			Globals.pdpEnabled = true;
		}
		// Stored settings load after detection. richGraphics is forced off afterwards, so a saved
		// value cannot turn it back on for a limited device.
		Globals.loadRecord("s");
		if (Globals.limitedDevice)
			Globals.richGraphics = false;
		
		canvas = new BrowserCanvas(this);
		canvas.repaint();
		// On communicator devices the first paint is flushed before the main loop starts.
		if (Globals.communicatorDevice)
			canvas.serviceRepaints();
		// Thread.run() executes the canvas synchronously on this thread and starts no new thread.
		// callSerially instead queues it on the event thread.
		if (Globals.runDirectly)
			new Thread(canvas).run();
		else
			display.callSerially(canvas);
	}
	
	public void destroyApp(boolean unconditional)
	{
		Vector links;
		// The current page's links are saved to record "h" only when there is at least one.
		if (canvas != null && canvas.page != null && (links = canvas.page.links) != null && links.size() != 0)
		{
			Globals.savedLinks = links;
			Globals.saveRecord("h", true);
		}
		Globals.destroyed = true;
		started = true;
	}
	
	public void pauseApp()
	{
		paused = true;
	}
}

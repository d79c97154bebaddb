/*
 * Sets up the application on startApp: it reads application properties, identifies the handset
 * from the platform string, system properties and probes for vendor classes, then sets capability
 * flags on Main, loads settings and starts a new BrowserCanvas. destroyApp saves the recent pages
 * and re-arms setup, so the next startApp repeats all of it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle entry point. It detects the handset once, sets up Main and starts the canvas on the
 * first start after creation or after destroyApp.
 */
public class Browser extends MIDlet
{
	public Display display;
	
	public boolean paused;
	
	public static BrowserCanvas canvas;
	
	public static boolean setupPending = true;
	
	public void startApp()
	{
		// The display is fetched on every start, a resume included.
		display = Display.getDisplay(this);
		// A resume after pauseApp returns here with no setup.
		if (paused)
		{
			paused = false;
			return;
		}
		// setupPending is static and starts true; clearing it here means a second startApp without
		// destroyApp does nothing.
		if (!setupPending)
			return;
		setupPending = false;
		
		// Any value of the applet property, even an empty one, turns on applet mode, and that sets
		// layoutMode to 8 below.
		Main.appletMode = getAppProperty("applet") != null;
		
		Main.loadDeviceInfo();
		
		Main.platform = Main.systemProperty("microedition.platform");
		
		// A null platform becomes empty so that the startsWith and indexOf tests below cannot
		// throw. Lowercasing lets them match whatever case the handset reports.
		Main.platform = Main.platform == null ? "" : Main.platform.toLowerCase();
		Main.userAgent = getAppProperty("Operette-UA");
		// The transcoding server's address: the manifest or JAD sets it for the machine it runs on.
		String server;
		if ((server = getAppProperty("Operette-Server")) != null)
			Main.serverUrl = Main.defaultServerUrl = server;
		// Work out the handset vendor from the platform string and vendor-specific classes
		Main.deviceType = -1;
		if (Main.userAgent != null && Main.userAgent.toLowerCase().indexOf("sagem") >= 0)
			Main.deviceType = 12;
		if (Main.platform.startsWith("vs"))
			Main.deviceType = 11;
		// A match in this chain replaces the 12 or 11 set above; if nothing matches, that earlier
		// value, or -1, stays.
		if (Main.platform.startsWith("rim wireless"))
		{
			Main.deviceType = 10;
			Main.smsDisabled = true;
		}
		else if (Main.platform.indexOf("nokia") >= 0 || Main.platform.equals("siemens_sx1") || Main.platform.equals("sendo x") || Main.platform.equals("panasonic x700"))
		{
			Main.deviceType = 0;
		}
		else if (Main.platform.indexOf("palm") >= 0)
		{
			Main.deviceType = 7;
		}
		else if (Main.classExists("com.siemens.mp.lcdui.Image"))
		{
			Main.deviceType = 2;
		}
		else if (Main.platform.indexOf("sonyericsson") >= 0 || Main.platform.equals("symbian os") || Main.systemProperty("com.sonyericsson.IMEI") != null || Main.systemProperty("com.sonyericsson.imei") != null)
		{
			Main.deviceType = 3;
		}
		else if (Main.classExists("com.motorola.phonebook.PhoneBookRecord") || Main.classExists("com.motorola.Dialer") || Main.classExists("com.motorola.phone.Dialer") || Main.classExists("com.motorola.graphics.j3d.Light") || Main.classExists("com.motorola.lwt.ComponentScreen") || Main.classExists("com.motorola.game.GameScreen") || Main.classExists("com.motorola.funlight.FunLight") || Main.classExists("com.motorola.multimedia.Lighting") || Main.classExists("com.motorola.io.ConnectorEvent") || Main.classExists("com.motorola.extensions.ScalableJPGImage") || Main.systemProperty("batterylevel") != null || Main.systemProperty("BatteryLevel") != null)
		{
			Main.deviceType = 1;
		}
		else if (Main.classExists("com.samsung.util.AudioClip") || Main.classExists("com.samsung.util.LCDLight") || Main.classExists("com.samsung.util.SM") || Main.classExists("com.samsung.util.SMS") || Main.classExists("com.samsung.util.Vibration"))
		{
			Main.deviceType = 4;
		}
		// Blending is assumed only when the display has more than two alpha levels.
		Main.alphaBlending = display.numAlphaLevels() > 2;
		// && binds tighter than ||, so this means type 0 with "3220" in the platform, or else type
		// 7.
		if (Main.deviceType == 0 && Main.platform.indexOf("3220") >= 0 || Main.deviceType == 7)
		{
			Main.limitedDevice = true;
		}
		if (Main.appletMode)
		{
			Main.layoutMode = 8;
		}
		if (Main.deviceType == 1 || Main.deviceType == 11 && Main.platform.startsWith("vs"))
		{
			Main.motorolaKeys = true;
		}
		String profile = Main.systemProperty("microedition.profiles");
		if (Main.classExists("com.sprintpcs.util.System") || profile != null && profile.indexOf("SPRINTPCS-1.0") >= 0)
		{
			Main.sprintDevice = true;
			Main.smsDisabled  = true;
		}
		// SMS is probed only when no earlier check disabled it, and it needs both messaging
		// classes to be present.
		if (!Main.smsDisabled)
			Main.smsSupported = Main.classExists("javax.wireless.messaging.MessageConnection") && Main.classExists("javax.wireless.messaging.TextMessage");
		if (Main.deviceType == 7)
		{
			Main.palmInput = true;
			Main.palmDisplay  = true;
			Main.palmMenu = true;
		}
		if (Main.platform.startsWith("sonyericssonp910"))
		{
			Main.p910Device = true;
			Main.uiqDevice = true;
		}
		if (Main.deviceType == 7)
		{
			// These values are used by ActionTask's key repeat, which waits repeatDelay ms between
			// repeats.
			Main.repeatDelay = 1000;
			Main.repeatInterval = 2000;
		}
		if (Main.platform.startsWith("nokia6600/"))
		{
			Main.nokia6600Quirk = true;
		}
		if (Main.platform.startsWith("nokia6600/") || Main.platform.startsWith("nokia7610/") || Main.platform.startsWith("nokia3230/"))
		{
			Main.oldSeries60Quirk = true;
		}
		if (Main.platform.startsWith("nokia6630/"))
		{
			Main.nokia6630Quirk = true;
		}
		if (Main.platform.startsWith("nokia6630/") || Main.platform.startsWith("nokia6280/"))
		{
			Main.newNokiaQuirk = true;
		}
		if (Main.platform.startsWith("nokia9"))
		{
			Main.communicatorDevice = true;
		}
		if (Main.platform.equals("symbian os"))
		{
			Main.uiqDevice = true;
		}
		if (Main.deviceType == 10)
		{
			Main.blackBerryDevice = true;
		}
		Main.deviceDetected = true;
		String permissions;
		// "yes" anywhere in the lowercased value turns this on, for example "Yes" or "yes please".
		if ((permissions = getAppProperty("Operette-PDP")) != null && permissions.toLowerCase().indexOf("yes") >= 0)
		{
			Main.pdpEnabled = true;
		}
		Main.loadRecordStore("s");
		// This is set after the store is loaded, so a limited device ends with richGraphics false
		// regardless of what was stored.
		if (Main.limitedDevice)
			Main.richGraphics = false;
		
		canvas = new BrowserCanvas(this);
		canvas.repaint();
		// serviceRepaints makes the repaint requested above finish before going on.
		if (Main.communicatorDevice)
			canvas.serviceRepaints();
		// Thread.run executes the canvas on this thread, so startApp returns only after it does.
		// callSerially instead queues it on the event thread.
		if (Main.runDirectly)
			new Thread(canvas).run();
		else
			display.callSerially(canvas);
	}
	
	public void destroyApp(boolean unconditional)
	{
		Vector recentPages;
		// The recent pages are saved to record "h" only when there is at least one.
		if (canvas != null && canvas.pageView != null && (recentPages = canvas.pageView.recentPages) != null && recentPages.size() != 0)
		{
			Main.historyRecords = recentPages;
			Main.writeStore("h", true);
		}
		Main.destroyed = true;
		// With setup re-armed, a later startApp builds a new canvas.
		setupPending = true;
	}
	
	public void pauseApp()
	{
		paused = true;
	}
}

/*
 * A timer task that runs one deferred action on a shared BrowserCanvas, chosen by kind each time
 * run is called: closing queued streams and connections, reloading or refreshing, key repeat,
 * layout, opening a target, a platform request, showing the option list, or a load timeout. Kind 4
 * schedules a new kind-5 task carrying the same box, so activation follows the canvas being shown.
 * The static timeout is shared by every task and is compared with each task's own lastTime.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

public final class ActionTask extends TimerTask
{
  public int kind;
  
  public BrowserCanvas canvas;
  
  public PhoneTextBox box;
  
  public static long timeout = -1L;
  
  public long lastTime;
  
  public Vector pending;
  
  public int focus;
  
  public ActionTask(BrowserCanvas canvas, int kind)
  {
    this.canvas = canvas;
    this.kind = kind;
    // Only kind 20 reads pending, so it is the only kind that gets the vector; for every other
    // kind pending stays null.
    if (kind == 20) {
      pending = new Vector(3);
    }
  }
  
  public final void run()
  {
    long time = System.currentTimeMillis();
    switch (kind)
    {
    case 20: 
      // close every queued stream or connection, ignoring failures
      for (int i = 0; i < pending.size(); i++)
      {
        Object item = pending.elementAt(i);
        try
        {
          if ((item instanceof OutputStream)) {
            ((OutputStream)item).close();
          }
          if ((item instanceof InputStream)) {
            ((InputStream)item).close();
          }
          if ((item instanceof Connection)) {
            ((Connection)item).close();
          }
        }
        catch (Throwable ignored) {}
      }
      break;
    case 0: 
      if (!canvas.pageView.isLoading()) {
        canvas.reload();
      } else {
        canvas.refresh();
      }
      break;
    case 13: 
      canvas.blinkOn = false;
      canvas.repaint();
      break;
    case 1: 
      canvas.tick();
      break;
    case 2: 
      // key repeat while a key is held down
      if (canvas.keyHeld)
      {
        if (canvas.display.getCurrent() == canvas)
        {
          // Once a repeat is waiting, ticks are skipped until Main.repeatDelay ms have passed. For
          // example, with a delay of 1000 and a last repeat at 5000, every tick up to 6000 breaks
          // here.
          if ((canvas.repeatWaiting) && (canvas.lastRepeatTime >= time - Main.repeatDelay)) {
            break;
          }
          canvas.repeatWaiting = false;
          if (!canvas.repeatBlocked) {
            // A repeat is dropped if another event arrived within the last 50 ms; the value passed
            // on is how long the key has been held.
            if (time - canvas.lastEventTime > 50L) {
              canvas.repeatKey(canvas.heldKey, (int)(time - canvas.keyPressTime));
            }
          }
          canvas.lastRepeatTime = time;
        }
        else
        {
          // Once the canvas is no longer current, the key no longer counts as held.
          canvas.keyHeld = false;
        }
      }
      else if (canvas.lastRepeatTime < time - 20000L)
      {
        // After 20000 ms with no key held and no repeat, the canvas's reference to this task is
        // cleared and the task stops.
        canvas.repeatTask = null;
        cancel();
      }
      break;
    case 12: 
      canvas.stopRequested = true;
      canvas.stop(true);
      break;
    case 6: 
      canvas.open(Main.pendingTarget);
      break;
    case 3: 
      canvas.layout();
      canvas.refresh();
      break;
    case 4: 
      canvas.display.setCurrent(canvas);
      kind = 5;
      ActionTask newTask = new ActionTask(canvas, 5);
      newTask.box = box;
      // The 50 ms delay lets the setCurrent call above take effect before the box's item is
      // activated.
      canvas.timer.schedule(newTask, 50L);
      break;
    case 5: 
      canvas.pageView.activate(box.item);
      break;
    case 7: 
      try
      {
        // The application exits if platformRequest returns true or the text contains ".jad" or
        // ".jar". Either caught exception leaves it running.
        if ((canvas.midlet.platformRequest(canvas.pendingText)) || (canvas.pendingText.indexOf(".jad") != -1) || (canvas.pendingText.indexOf(".jar") != -1))
        {
          canvas.midlet.destroyApp(true);
          canvas.midlet.notifyDestroyed();
        }
      }
      catch (ConnectionNotFoundException e) {}catch (SecurityException e) {}
      break;
    case 14: 
      // Cancelling first means the option list is refreshed and shown only once. MicroEmulator's timer
      // runs a repeating task again even when it cancelled itself in run, so the kind goes too.
      if (canvas.display.getCurrent() != canvas.currentList)
      {
        cancel();
        kind = -1;
        canvas.currentList.refresh();
        canvas.display.setCurrent(canvas.currentList);
      }
      break;
    case 11: 
      // The task cancels itself if timeout is cleared or set after lastTime. Otherwise it waits
      // until 120000 ms past timeout. For example, with a timeout of 10000, it fires at any time
      // after 130000.
      if ((timeout != -1L) && (timeout <= lastTime))
      {
        if (System.currentTimeMillis() > timeout + 120000L)
        {
          timeout = -1L;
          if (canvas.pageView != null) {
            canvas.pageView.cancelLoads(true);
          }
          cancel();
        }
      }
      else
      {
        cancel();
      }
      break;
    }
  }
}

/**
 * Retries loading the gameplay background image on its own thread. Static resume() and pause()
 * flip a flag shared by all instances; while paused it polls every 20 ms. Each pass stores
 * canvas.loadRemoteImage's result and pauses once it is non-null or after three tries.
 */
public class Watchdog implements Runnable {
  public GameCanvas canvas;
  public Thread thread;
  public static volatile boolean paused = true;
  private byte attemptCount = 0;

  public Watchdog(GameCanvas canvas) {
    this.canvas = canvas;
    thread = new Thread(this);
    thread.start();
  }

  public static void resume() {
    paused = false;
  }

  public static void pause() {
    paused = true;
  }

  public void run() {
    while(true) {
      if(paused) {
	try {
	  Thread.sleep(20); //Idle while paused.
	} catch(Exception e) {
	  System.out.println(e);
	}
      } else {
	++attemptCount;
	if(attemptCount>2) {
	  //Give up after a few attempts.
	  pause();
	  attemptCount = 0;
	}
	
	canvas.gameplayScreen.backgroundImage = canvas.loadRemoteImage(canvas.gameplayScreen.imageName);
	if(canvas.gameplayScreen.backgroundImage != null) {
	  pause();
	  attemptCount = 0;
	}
      }
    }
  }
}

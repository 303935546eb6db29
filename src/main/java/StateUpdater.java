/**
 * Runs the current screen's one-time init on a background thread started by the constructor. While
 * paused it polls every 20 ms; after resume() it reads canvas.screenCode, calls the title (0) or
 * gameplay (1) init, then pause() sets canvas.loadFinished and idles again.
 */
public class StateUpdater implements Runnable {
  public GameCanvas canvas;
  public Thread thread;
  private volatile boolean paused = true;

  public StateUpdater(GameCanvas canvas) {
    this.canvas = canvas;
    thread = new Thread(this);
    thread.start();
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
	//Run the current screen's init once, then pause again.
	switch(canvas.screenCode) {
	  case 0: //0 == titleScreen.
	    canvas.titleScreen.init();
	    pause();
	    break;
	  case 1: //1 == gameplayScreen.
	    canvas.gameplayScreen.init();
	    pause();
	    break;
	  case 2: //2 == gameOverScreen.
	    pause();
	    break;
	}
      }
    }
  }

  public void resume() {
    paused = false;
  }

  public void pause() {
    canvas.loadFinished = true;
    paused = true;
  }
}

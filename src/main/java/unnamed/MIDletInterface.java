package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Lifecycle calls each game must answer; init is called once, before the first startApp.
 */
public interface MIDletInterface{
	
	void destroyApp() throws MIDletStateChangeException;
	void pauseApp();
	void startApp() throws MIDletStateChangeException;
	void init();
}

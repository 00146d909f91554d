/*
 * Runs one of two bundled games inside a single MIDlet. The constructor builds both games and
 * keeps the choice. The first startApp derives a one-letter PACKAGE from that choice, then
 * initializes and starts the chosen game; later lifecycle calls go straight to that game. The
 * static helpers prefix record-store names, resource paths and property keys with PACKAGE, so each
 * game gets its own namespace.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Launcher {
	
	/**
	 * Set in a finally block, so a first start that fails is never retried with init.
	 */
	private boolean launched;
	private static MIDlet midlet;
	/**
	 * Null until the first startApp; helpers called before then build names that start with
	 * "null".
	 */
	private static String PACKAGE;
	private static MIDletInterface[] games = new MIDletInterface[2];
	private static MIDletInterface delegate;
	//2 games
	private int gameChoice;

	public Launcher(MIDlet m, int game){
		midlet = m;
		gameChoice = game;
		games[0] = new game.GameLoop();
		games[1] = new game2.MainMidlet();
	}
	
	public final void startApp(){
		try{
			if (!launched){
				// gameChoice 0 gives 'x' (char 120) and 1 gives 'y'; any other value would index
				// past games.
				PACKAGE = new String(new char[]{(char)(120 + gameChoice)});   //will be x or y
				delegate = games[gameChoice];
				try{
					delegate.init();
					delegate.startApp();
				}finally{
					launched = true;
				}
			}else{
				delegate.startApp();
			}
		}catch (final Throwable e){
			// Any Throwable, errors included, leaves as a RuntimeException with no message.
			throw new RuntimeException();
		}
	}
	
	public final void destroyApp(final boolean unconditional){
		// Does nothing if no game has been started.
		if (launched){
			try{
				delegate.destroyApp();
			} catch (final MIDletStateChangeException e){
				throw new RuntimeException();
			}
		}
	}
	
	public final void pauseApp(){
		if (launched){
			delegate.pauseApp();
		}
	}
	
	public static Display getDisplay(){
		return Display.getDisplay(midlet);
	}
	
	public static RecordStore openRecordStore(final String name, final boolean create) throws RecordStoreException{
		return RecordStore.openRecordStore(PACKAGE + name, create);
	}
	
	
	public static void deleteRecordStore(final String name) throws RecordStoreException{
		RecordStore.deleteRecordStore(PACKAGE+name);
	}
	
	public static InputStream getResourceAsStream(final String name){
		String path = name;
		// Example with PACKAGE x: "/a.png" and "a.png" both become "/x/a.png", and "//a.png" first
		// drops one slash.
		if(name != null && path.startsWith("//")){
			path = path.substring(1);
		}
		String fullPath;
		if(path.startsWith("/")){
			//goes to where resources are
			fullPath = "/"+PACKAGE+path;
		}else{
			fullPath = "/"+PACKAGE+"/"+path;
		}
		return midlet.getClass().getResourceAsStream(fullPath);
	}
	
	// tries the package-specific "M<package>Dlet-" key, then "<package>-<key>", then the plain key
	public static String getAppProperty(String key){
		if(key.startsWith("MIDlet-")){
			String replacement = "M" + PACKAGE + "Dlet-";
			String marker = "MIDlet-";
			int index = key.indexOf(marker);
			// Because key starts with the marker, index is 0 and packageKey is the replacement
			// plus the rest of the key. With PACKAGE y, "MIDlet-Name" tries "MyDlet-Name", then
			// "y-MIDlet-Name", then "MIDlet-Name".
			String packageKey = index == -1? key : (new StringBuffer(String.valueOf(key.substring(0, index)))).append(replacement).append(key.substring(index + marker.length())).toString();
			String value;
			if((value = doGetAppProperty(packageKey)) != null){
				return value;
			}
		}

		String prefixedValue;
		if((prefixedValue = doGetAppProperty(PACKAGE+"-"+key)) != null){
			return prefixedValue;
		}else{
			return doGetAppProperty(key);
		}
	}
	
	private static String doGetAppProperty(final String key) {
	      String result = null;
	      String value;
	      // A real MIDlet property wins; otherwise the first equal name in the fallback table
	      // supplies the value, and null means neither source has it.
	      if((value = midlet.getAppProperty(key)) == null) {
	         String[] names;
	         int count = (names = JADAttributeConstants.JAD_ATTRIBUTE_NAMES).length;

	         for(int index = 0; index < count; ++index) {
	            if(names[index].equals(key)) {
	               result = JADAttributeConstants.JAD_ATTRIBUTE_VALUES[index];
	               break;
	            }
	         }
	      } else {
	         result = value;
	      }

	      return result;
	   }
	
	public static String getProperty(final String key) {
	      // Only the prefixed system property is read; there is no fallback to the plain key.
	      String value = System.getProperty(PACKAGE + '-' + key);
	      return value;
	   }
	
	
	
	public static void doNotifyDestroyed(){
		midlet.notifyDestroyed();
	}
	
	
	public static boolean doPlatformRequest(final String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

}

/*
 * Static helpers shared across the application: a file chooser with .elk/.eis filters, wrappers
 * that run a Runnable on the Swing event thread, byte formatting, a display serial built from the
 * connected ET312's identity bytes, and a launcher for the user guide. getSerialString formats the
 * box bytes with formatHexByte, then mixes in a CRC32 and a one-byte checksum. saveSerial writes
 * that serial, reversed and character-shifted, after two version strings, and loadSerial reads in
 * the same order and undoes the shift. showHelp shows the About box with the same serial before
 * trying to open the guide.
 */
package com.jalrebex.eroslink;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.CRC32;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class ErosLinkHelper {
    
	/**
	 * A non-null initialDirectory wins; otherwise the chooser starts in a "routines" folder under
	 * the working directory. Each enabled flag adds its own suffix filter.
	 */
	public static JFileChooser getFileChooser( File initialDirectory, boolean enableElk, boolean enableEis ) {
		JFileChooser chooser = null;
		// Falls back to "/" when the property is absent, so the path below always has a separator.
		String separator = System.getProperty("file.separator", "/" );
		if (initialDirectory != null) {
			chooser = new JFileChooser(initialDirectory);
		}else{
			String userDir = null;
			String home = null;
			// A SecurityException leaves the value null, and the null check below then falls back
			// to the chooser's default directory.
			try {
				home = System.getProperty("user.home");
			} catch(SecurityException ex) {
			}
			try {
				userDir = System.getProperty("user.dir");
			} catch(SecurityException ex) {
			}
			int windowsRootIndex = home.indexOf("\\WINDOWS");
			if (windowsRootIndex < 0) { windowsRootIndex = home.indexOf("\\Windows"); }
			if (windowsRootIndex < 0) { windowsRootIndex = home.indexOf("\\windows"); }
			if ( 
				   (home == null)
				 || (userDir == null) 
			) {
				chooser = new JFileChooser();
			}else{
				// For example, user.dir "/opt/app" gives "/opt/app/routines".
				chooser = new JFileChooser(userDir + separator + "routines");
			}
		}
		if (enableElk) {
			// Directories are always accepted so the user can navigate. The suffix match is
			// case-sensitive, so "a.ELK" is hidden.
			chooser.addChoosableFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory())
						return true;
					if (f.getName().endsWith(".elk"))
						return true;
					return false;
				}
				public String getDescription() {
					return "ErosLink routine libraries (*.elk)";
				}
			});
		}
		if (enableEis) {
			chooser.addChoosableFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory())
						return true;
					if (f.getName().endsWith(".eis"))
						return true;
					return false;
				}
				public String getDescription() {
					return "ErosLink interactive settings (*.eis)";
				}
			});
		}
		if (enableElk && enableEis) {
			// This combined filter is added last, and addChoosableFileFilter makes the added
			// filter current, so it is preselected when both types are enabled.
			chooser.addChoosableFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory())
						return true;
					if (f.getName().endsWith(".elk"))
						return true;
					if (f.getName().endsWith(".eis"))
						return true;
					return false;
				}
				public String getDescription() {
					return "ErosLink files (*.elk, *.eis)";
				}
			});
		}
		return chooser;
	}

	/**
	 * Same behaviour as swingRunNowOrLater.
	 */
	public static final void swingInvoker( Runnable r ) {
		swingRunNowOrLater(r);
    }
	
	/**
	 * Runs r on the event thread and waits for it. It calls r directly when already on that
	 * thread, because invokeAndWait cannot be called from there. Interruption and exceptions
	 * thrown by r are swallowed, so the caller always returns normally.
	 */
	public static final void swingRunNow( Runnable r ){
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else{
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException ex) {
				// ignore
			} catch (InvocationTargetException ex) {
				// ignore
			}
		}
    }
	
	/**
	 * Off the event thread this only queues r and returns at once, so r may run after the caller
	 * continues.
	 */
	public static final void swingRunNowOrLater( Runnable r ){
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}
    }

	/**
	 * Gives two lowercase hex digits for the unsigned byte value: (byte)5 gives "05", and (byte)-1
	 * becomes 255, giving "ff".
	 */
	static final String formatHexByte(byte input) {
        int value = input;
        if (value < 0) {
            value = 256 + value;
        }
		String s = Integer.toHexString(value);
		if (s.length() < 2){
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Gives eight binary digits for the unsigned value: (byte)5 gives "00000101", and (byte)-128
	 * becomes 128, giving "10000000".
	 */
	static final String formatBinaryByte(byte input) {
        int value = input;
        if (value < 0) {
            value = 256 + value;
        }
		String s = Integer.toBinaryString(value);
		while (s.length() < 8){
			s = "0" + s;
		}
		return s;
	}

	public static final String getSerialString( Context context ) {
		ET312 stimBox = null;
		if (context != null){
			stimBox = context.getStimBox();
		}
		String model = null;
		String majorVersion = null;
		String minorVersion = null;
		String serial1 = null;
		String serial2 = null;
		String rev = null;
		String temp = null;
		// Returns null when the context is null, it has no box, or the link is not established.
		if ( (stimBox != null) && (stimBox.isEstablished()) ){
			
			// get 6 bytes for serial now
			model = formatHexByte( stimBox.getBoxModel() );
			majorVersion = formatHexByte( stimBox.getBoxMajorVersion() );
			minorVersion = formatHexByte( stimBox.getBoxMinorVersion() );
			rev = formatHexByte( stimBox.getBoxInternalRev() );
			serial1 = formatHexByte( stimBox.getBoxSerial1() );
			serial2 = formatHexByte( stimBox.getBoxSerial2() );

			// trim and reform
			temp = model + majorVersion + minorVersion + rev + serial1 + serial2;
			
			CRC32 crc = new CRC32();
			try {
				crc.update(temp.getBytes("UTF-8"));
			}catch (UnsupportedEncodingException e){
			}
			// The CRC hex has no leading zeros, so it is left-padded to eight characters: "1a2b3c"
			// becomes "001a2b3c".
			temp = Long.toHexString(crc.getValue());
			String pad = "00000000";
			int padChars = pad.length() - temp.length();
			if (padChars > 0){
				pad = pad.substring(0, padChars);
				temp = pad + temp;
			}

			// Layout is model+major (4) + crc[0..2) + "-" + rev (2) + crc[2..5) + "-" +
			// serial1+serial2 (4) + "-" + crc[5..8), giving 21 characters. The minor version
			// appears only through the CRC.
			temp = model + majorVersion + temp.substring(0,2) + "-" + rev + temp.substring(2,5) + "-" + serial1 + serial2 + "-" + temp.substring(5);
			 
			String link = temp;
			
			// add summary: byte rollover of all bytes
			try{
				byte [] linkBytes = link.getBytes("UTF-8");
				byte checksum = (byte)0;
				for(int i=0; i<linkBytes.length; i++){
					// Byte addition wraps modulo 256, so the sum stays a single byte.
					checksum += linkBytes[i];
				}
				int value = checksum;
				if (value < 0) {
					value = 256 + value;
				}
				String hex = Integer.toHexString(value);
				if (hex.length() < 2){
					hex = "0" + hex;
				}
				// The first checksum digit is prepended and the second appended: checksum "fa"
				// around "X" gives "fXa", and the result is 23 characters.
				link = hex.substring(0,1) + link + hex.substring(1,2);
			}catch(Exception e){}
		
			return link;
		}
		return null;
	}
	
	/**
	 * Writes app version, runtime version, then the shifted serial, or null when there is none.
	 * loadSerial depends on this order.
	 */
	static final void saveSerial( SerializeWriteHelper out, Context context ) throws IOException {
		out.writeStringObject( ApplicationVersion.getVersion() );
		out.writeStringObject( RuntimeVersion.getVersion() );
		String serial = getSerialString( context );
		if (serial != null){
			StringBuffer scrambled = new StringBuffer( serial );
			scrambled.reverse();
			
			// encrypt
			for( int i = 0; i < scrambled.length(); i++ ){
				char c = scrambled.charAt( i );
				if (i % 2 == 0) {
					if (i > 3) {
						c += (char)24;
					}else{
						c += (char)23;
					}
				}else{
					if (i > 4) {
						c += (char)32;
					}else{
						c += (char)34;
					}
				}
				scrambled.setCharAt( i, c );
			}
			out.writeStringObject( scrambled.toString() );
		}else{
			out.writeStringObject( null );
		}
	}
	

	/**
	 * Skips the two version strings, then applies the same per-index offsets subtracted before
	 * reversing. This order is the exact inverse of saveSerial.
	 */
	static final String loadSerial( SerializeReadHelper in ) throws ClassNotFoundException, IOException {
		in.readStringObject();
		in.readStringObject();
		String serial = in.readStringObject();
		if (serial != null){
			StringBuffer scrambled = new StringBuffer( serial );

			// decrypt
			for( int i = 0; i < scrambled.length(); i++ ){
				char c = scrambled.charAt( i );
				if (i % 2 == 0) {
					if (i > 3) {
						c -= (char)24;
					}else{
						c -= (char)23;
					}
				}else{
					if (i > 4) {
						c -= (char)32;
					}else{
						c -= (char)34;
					}
				}
				scrambled.setCharAt( i, c );
			}
			scrambled.reverse();
			serial = scrambled.toString();
		}
		return serial;
	}
	
	static final boolean masterFactoryEnabled = false;
    
	/**
	 * Opens the About box with the current serial, which is null without an established box, then
	 * tries commands in turn until one starts.
	 */
	public static final void showHelp( Context context ) {
		String contextSerial = getSerialString(context);
		ErosLinkFrame_AboutBox.materialize(null, contextSerial);
        boolean executed = false;
        String separator = System.getProperty("file.separator", "/" );
        String userDir = null;
        String cmd = null;
        try {
            userDir = System.getProperty("user.dir");
        } catch(SecurityException ex) {
        }
        Runtime r = Runtime.getRuntime();
		// Each attempt runs only if every earlier exec threw IOException. A successful exec only
		// means a process started, not that the guide was shown.
		if (!executed) {
			try {
				String filepath = userDir + separator + "UserGuide.htm";
				cmd = filepath;
				r.exec(filepath);
				executed = true;
			}
			catch(IOException ex) {
			}
		}
        if (!executed) {
            try {
                // This and the later attempts use the bare file name, so it resolves against the
                // working directory of the launched process.
                cmd = "start UserGuide.htm";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
        if (!executed) {
            try {
                cmd = "cmd /c \"UserGuide.htm\"";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
        if (!executed) {
            try {
                cmd = "start iexplore \"UserGuide.htm\"";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
        if (!executed) {
            try {
                cmd = "start netscape \"UserGuide.htm\"";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
        if (!executed) {
            try {
                cmd = "start opera \"UserGuide.htm\"";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
        if (!executed) {
            try {
                cmd = "iexplore \"UserGuide.htm\"";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
        if (!executed) {
            try {
                cmd = "netscape \"UserGuide.htm\"";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
        if (!executed) {
            try {
                cmd = "opera \"UserGuide.htm\"";
                r.exec(cmd);
                executed = true;
            }
            catch(IOException ex) {
            }
        }
	}
}

/*
 * Browses the device file system through the FileConnection API and locks or unlocks files by
 * renaming them to add or strip a ".lck" suffix. At start a password form appears: a set-password
 * form when Mem.getPassword() returns an empty string, otherwise a login form. The directory
 * listing opens after a matching login, or after OK or Cancel on the set-password form. Listing
 * commands reach commandAction, which starts new threads that call traverseDirectory or f_hide,
 * and both of these end by calling showCurrDir to redraw. The shared state is currDirName, which
 * is read from Mem at construction and saved back on exit.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FileLock extends MIDlet implements CommandListener {

	private String currDirName;
	private Command view = new Command("Xem", Command.ITEM, 1);
	private Command hide = new Command("Khoa\u0301", Command.ITEM, 2);
	private Command unhide = new Command("M\u01a1\u0309 khoa\u0301", Command.ITEM, 3);
	private Command ch_pass = new Command("\u0110\u00f4\u0309i m\u00e2\u0323t kh\u00e2\u0309u", Command.ITEM, 4);
	private Command ch_passok =  new Command("OK", Command.OK, 1);
	private Command ch_passca =  new Command("Huy\u0309", Command.CANCEL, 2);
	private Command about = new Command("Th\u00f4ng tin", Command.ITEM, 5);
	private Command exit = new Command("Thoa\u0301t", Command.EXIT,3);
	/**
	 * t_pass belongs to the login form and t_npass and t_cpass to the set-password form; each is
	 * rebuilt whenever its form is shown.
	 */
	private TextField t_pass, t_npass, t_cpass;
	private Image dirIcon, fileIcon;
	private Image[] iconList;

	// some special strings
	private final static String UP_DIRECTORY = "..";
	private final static String MEGA_ROOT = "/";
	private final static String SEP_STR = "/";
	private final static char SEP = '/';

	private static String copyright = "Vi\u00ea\u0323t hoa\u0301 b\u01a1\u0309i Le Van Binh\n" +
	"email: translator@mail.example\n" + 
	"mobile: 0000000000";

	// true while asking for the existing password, false while setting a new one
	private boolean loggingIn;

	public FileLock() {
		// Restores the last folder so the first listing reopens where the previous session ended.
		currDirName = Mem.getLastURL();

		try { dirIcon = Image.createImage("/icons/dir.png"); } 
		catch(IOException e){ dirIcon = null; }		
		try { fileIcon = Image.createImage("/icons/file.png"); } 
		catch(IOException e){ fileIcon = null; }
		iconList = new Image[] {fileIcon, dirIcon};
	}

	public void destroyApp(boolean unconditional) {
		// Ends the MIDlet at once, so both the exit command and Cancel during login close the
		// application here.
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() {
		Form form = new Form("Khoa\u0301 t\u00ea\u0323p");
		try {
			form.append("\u0110ang khoa\u0301...");
			Display.getDisplay(this).setCurrent(form);

			// An empty stored password counts as none set, so the user has to create one before
			// seeing any files.
			if(Mem.getPassword().equals("")) { setPass(); }
			else { getPass(); }

		} catch (SecurityException se) {
			String title = "L\u00f4\u0303i";
			String message = "B\u1ea1n kh\u00f4ng \u0111\u01b0\u1ee3c ph\u00e9p truy c\u1eadp v\u00e0o c\u00e1c API b\u1ecb gi\u1edbi h\u1ea1n";
			Alert alert = new Alert(title, message, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			form = new Form("Kh\u00f4ng th\u00ea\u0309 \u0111o\u0323c d\u01b0\u0303 li\u00ea\u0323u t\u01b0\u0300 ma\u0301y");
			StringItem stituff = new StringItem(null, 
					"B\u1ea1n kh\u00f4ng th\u1ec3 ch\u1ea1y MIDlet n\u00e0y v\u1edbi c\u00e1c \u0111i\u1ec1u kho\u1ea3n hi\u1ec7n t\u1ea1i. \u0110\u0103ng k\u00fd ch\u01b0\u0301ng chi\u0309 cho MIDlet, ho\u1eb7c ta\u0309i la\u0323i t\u01b0\u0300 t\u00ean mi\u00ea\u0300n kh\u00e1c.");
			form.append(stituff);
			form.addCommand(exit);
			form.setCommandListener(this);
			Display.getDisplay(this).setCurrent(alert, form);
		} catch (Exception le) {
			le.printStackTrace();
		}
	}

	/**
	 * Runs on the UI event thread, so blocking file work is handed to new threads; FileConnection
	 * calls may wait for a permission prompt, which would stall the event thread.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c == view) {
			List l = (List)d;
			final String currFile = l.getString(l.getSelectedIndex());
			new Thread(new Runnable() { public void run() {
				// Directory entries end in SEP and ".." means parent, so these navigate; any other
				// entry is toggled with mode 3.
				if (currFile.endsWith(SEP_STR) || currFile.equals(UP_DIRECTORY)) {
					traverseDirectory(currFile);
				} else {
					f_hide(currFile, 3);
				}
			}}).start();
		} else if(c == hide) {
			List l = (List)d;
			final String currFile = l.getString(l.getSelectedIndex());
			new Thread(new Runnable() { public void run() {
				f_hide(currFile, 1);
			}}).start();
		} else if(c == unhide) {
			List l = (List)d;
			final String currFile = l.getString(l.getSelectedIndex());
			new Thread(new Runnable() { public void run() {
				f_hide(currFile, 2);
			}}).start();
		} else if(c == exit) {
			// Saves the shown folder before quitting so the next launch reopens it.
			Mem.setLastURL(currDirName);
			destroyApp(false);
		} else if(c == ch_pass) {
			setPass();
		} else if(c == ch_passok) {
			// loggingIn decides what OK and Cancel mean. During login, OK checks the stored password
			// and Cancel exits. While setting a password, OK stores it and Cancel returns to the
			// listing.
			if(loggingIn) {
				if(t_pass.getString().equals(Mem.getPassword())) {
					new Thread(new Runnable() { public void run() {
						showCurrDir();
					}}).start();
				} else {
					String title = "L\u00f4\u0303i";
					String message = "Sai m\u00e2\u0323t kh\u00e2\u0309u!";
					Alert alert = new Alert(title, message, null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent(alert);
				}
			} else {	
				// Two empty fields also match, storing an empty string, which startApp then treats
				// as no password set.
				if(t_npass.getString().equals(t_cpass.getString())) {
					new Thread(new Runnable() { public void run() {
						Mem.setPassword(t_npass.getString());
						showCurrDir();	
					}}).start();
				} else {
					String title = "L\u00f4\u0303i";
					String message = "M\u00e2\u0323t kh\u00e2\u0309u nh\u00e2\u0323p la\u0323i kh\u00f4ng \u0111u\u0301ng.";
					Alert alert = new Alert(title, message, null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent(alert);					
				}

			}
		} else if(c == ch_passca) {
			if(loggingIn) {
				destroyApp(false);
			} else {
				new Thread(new Runnable() { public void run() {
					showCurrDir();
				}}).start();
			}
		} else if(c == about) {
			Alert alert = new Alert("Th\u00f4ng tin v\u00ea\u0300 khoa\u0301 t\u00ea\u0323p:");
			alert.setString(copyright);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert);			
		}
	}

	// Show current directory
	// List  the contents in the list.
	void showCurrDir() {
		Enumeration e;
		FileConnection currDir = null;
		try {
			List l;
			// The pseudo-folder "/" lists the file system roots without opening a connection; any
			// real folder gets a ".." entry first.
			if (MEGA_ROOT.equals(currDirName)) {
				e = FileSystemRegistry.listRoots();
				l = new List(currDirName, List.IMPLICIT);
			} else {
				currDir = (FileConnection) Connector.open("file://localhost/" + currDirName);
				e = currDir.list();
				l = new List(currDirName, List.IMPLICIT);
				l.append(UP_DIRECTORY, dirIcon);

			}
			while (e.hasMoreElements()) {
				String filename = (String) e.nextElement();
				// if it is dir
				if (filename.charAt(filename.length() - 1) == SEP) {
					l.append(filename, dirIcon);
				} else {
					l.append(filename, fileIcon);
				}
			}
			l.setSelectCommand(view);
			l.addCommand(hide);
			l.addCommand(unhide);
			l.addCommand(ch_pass);
			l.addCommand(about);
			l.addCommand(exit);
			l.setCommandListener(this);
			// The entries are already copied into the List, so the connection can close before the
			// screen changes.
			if (currDir != null) { currDir.close(); }
			Display.getDisplay(this).setCurrent(l);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			try { if (currDir != null) { currDir.close(); } } catch (IOException e2) { }
			Alert alert = new Alert("L\u00f4\u0303i!", "Kh\u00f4ng th\u00ea\u0309 truy c\u00e2\u0323p th\u01b0 mu\u0323c " + currDirName + "\n" + "Exception: " + ioe.getMessage(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			// Go back to the folder that is still listed, or to the roots when none is.
			Displayable listed = Display.getDisplay(this).getCurrent();
			// Each List is titled with its folder name, so currDirName falls back to the folder
			// still on screen, keeping later relative paths valid; if the screen is not a List, it
			// resets to the roots.
			currDirName = listed instanceof List ? listed.getTitle() : MEGA_ROOT;
			Display.getDisplay(this).setCurrent(alert);
		}
	}



	void traverseDirectory(String fileName) {
		// If current dir is root, fileName is one of the file system roots.
		if (currDirName.equals(MEGA_ROOT)) {
			if (fileName.equals(UP_DIRECTORY)) {
				// can't go up from MEGA_ROOT
				return;
			}
			currDirName = fileName;
		} else if (fileName.equals(UP_DIRECTORY)) {
			// Go up one directory
			int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
			if (i != -1) {
				currDirName = currDirName.substring(0, i + 1);
			} else {
				currDirName = MEGA_ROOT;
			}
		} else {
			currDirName = currDirName + fileName;
		}
		showCurrDir();
	}

	// mode 1 locks, mode 2 unlocks, mode 3 toggles
	void f_hide(String name, int mode) {
		FileConnection fileConnection = null, _tmpConnection = null;
		try {
			if (name.equals(UP_DIRECTORY)) {
				// nothing to do for the parent entry
				return;
			}

			fileConnection = (FileConnection)Connector.open("file://localhost/" + currDirName + name);

			if(name.endsWith(SEP_STR)) {
				Enumeration e = fileConnection.list();
				String tmpName;

				while (e.hasMoreElements()) {
					tmpName = (String)e.nextElement();
					// if it is a file
					if (tmpName.charAt(tmpName.length() - 1) != SEP) {
						// if this file is not locked
						if(!tmpName.endsWith(".lck")) {
							if(mode == 2) {

							} else {
								// Rename acts on a connection's own target, so each child file
								// needs a separate connection built from the full path.
								_tmpConnection = (FileConnection)Connector.open("file://localhost/" + currDirName + name + tmpName);
								_tmpConnection.rename(tmpName.concat(".lck"));
								_tmpConnection.close();
							}
						} else {
							// if this file is locked
							if(mode == 1) {

							} else {
								_tmpConnection = (FileConnection)Connector.open("file://localhost/" + currDirName + name + tmpName);
								_tmpConnection.rename(tmpName.substring(0, tmpName.lastIndexOf('.')));
								_tmpConnection.close();
							}
						}
					}
				}
			} else {
				if(!name.endsWith(".lck")) {
					if(mode == 2) {

					} else {
						fileConnection.rename(name.concat(".lck"));
					}
				} else {
					if(mode == 1) {

					} else {
						fileConnection.rename(name.substring(0, name.lastIndexOf('.')));
					}
				}
			}
			// Closing before the redraw lets showCurrDir list the new names.
			fileConnection.close();
			showCurrDir();
		} catch(Exception ioe) {
			// Both connections are closed because a failure inside the loop can leave the child
			// connection open.
			try { if (fileConnection != null) { fileConnection.close(); } if (_tmpConnection != null) { _tmpConnection.close(); } } catch (IOException e2) { }
			Alert alert = new Alert("L\u00f4\u0303i!", "Kh\u00f4ng th\u00ea\u0309 truy c\u00e2\u0323p t\u00ea\u0323p " + name + " trong th\u01b0 mu\u0323c  " + currDirName + "\n" + "Exception: " + ioe.getMessage(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert);
		}	
	}

	/**
	 * Clearing loggingIn makes OK store the new password and Cancel return to the listing; each
	 * field holds at most 10 characters.
	 */
	void setPass() {
		Form form = new Form("\u0110\u0103\u0323t m\u00e2\u0323t kh\u00e2\u0309u:");
		t_npass = new TextField("M\u00e2\u0323t kh\u00e2\u0309u m\u01a1\u0301i:", null, 10, TextField.PASSWORD);
		t_cpass = new TextField("Nh\u00e2\u0323p la\u0323i m\u00e2\u0323t kh\u00e2\u0309u:", null, 10, TextField.PASSWORD);
		form.append(t_npass);
		form.append(t_cpass);
		form.addCommand(ch_passok);
		form.addCommand(ch_passca);
		form.setCommandListener(this);
		loggingIn = false;
		Display.getDisplay(this).setCurrent(form);		
	}

	/**
	 * Setting loggingIn makes OK compare t_pass with the stored password and makes Cancel exit the
	 * MIDlet.
	 */
	void getPass() {
		Form form = new Form("M\u00e2\u0323t kh\u00e2\u0309u:");
		t_pass = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u:", null, 10, TextField.PASSWORD);
		form.append(t_pass);
		form.addCommand(ch_passok);
		form.addCommand(ch_passca);
		form.setCommandListener(this);
		loggingIn = true;
		Display.getDisplay(this).setCurrent(form);
	}
}

/*
 * Drives FileLock in MicroEmulator's headless mode as a user would. start() launches the MIDlet
 * and records it in midlet, type() fills the password fields, pick() selects a list entry, and
 * press() fires one of FileLock's private Command fields and waits for the screen to change. Tests
 * create files under the emulated c/ root with java.io.File and check names on disk afterwards.
 * screen() and press() read midlet, so start() must come first in every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// Runs FileLock in MicroEmulator's headless mode, in an emptied home, and presses its commands as the
// emulator does.
public class FileLockTest {

	// The emulator reads the home once a run: each test empties it instead.
	private final static File EMULATOR = new File("target/home/.microemulator").getAbsoluteFile();
	static { System.setProperty("user.home", EMULATOR.getParent()); }

	/**
	 * The emulator's c/ root as it lies on the host disk, so tests can create and inspect files
	 * outside the MIDlet.
	 */
	private File c = new File(EMULATOR, "filesystem/c");
	private FileLock midlet;

	@Before
	public void emptyHome() throws Exception {
		if (EMULATOR.exists()) {
			// Sorting the paths in reverse puts each child before its folder, so every folder is
			// already empty when File.delete reaches it; a stored password is wiped as well, so
			// each test begins as a first start.
			Files.walk(EMULATOR.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void firstStartSetsThePassword() throws Exception {
		Displayable form = start();
		assertEquals("\u0110\u0103\u0323t m\u00e2\u0323t kh\u00e2\u0309u:", form.getTitle());
		type(form, "ab", "cd");
		// Two different entries bring an error alert, and nothing is stored.
		assertEquals(AlertType.ERROR, ((Alert) press("ch_passok", form)).getType());
		assertEquals("", Mem.getPassword());
		type(form, "ab", "ab");
		// Matching entries store the password and show the roots, c/ and e/.
		assertEquals(set("c/", "e/"), entries(press("ch_passok", form)));
		assertEquals("ab", Mem.getPassword());
	}

	@Test
	public void loginAsksForThePassword() throws Exception {
		// open() sets "pw" and exit ends the run, so this start shows the login form with one
		// field.
		press("exit", open());
		Displayable form = start();
		assertEquals("M\u00e2\u0323t kh\u00e2\u0309u:", form.getTitle());
		type(form, "no");
		assertEquals(AlertType.ERROR, ((Alert) press("ch_passok", form)).getType());
		type(form, "pw");
		assertTrue(press("ch_passok", form) instanceof List);
		// Cancel on the login form ends the MIDlet, so press returns null.
		assertNull(press("ch_passca", start()));
	}

	@Test
	public void browsesDownAndUp() throws Exception {
		List list = inC("a.txt", "sub/");
		assertEquals("..", list.getString(0));
		assertEquals(set("..", "a.txt", "sub/"), entries(list));
		list = (List) press("view", pick(list, "sub/"));
		assertEquals("c/sub/", list.getTitle());
		list = (List) press("view", pick(list, ".."));
		assertEquals("c/", list.getTitle());
		new File(c, "sub").delete();
		// The folder was deleted after it was listed, so view reports an error instead of a
		// listing.
		assertEquals(AlertType.ERROR, ((Alert) press("view", pick(list, "sub/"))).getType());
		assertEquals(set("c/", "e/"), entries(press("view", pick(list, ".."))));
	}

	@Test
	public void locksAndUnlocksAFile() throws Exception {
		List list = inC("a.txt");
		// hide adds ".lck" and unhide removes it, while view toggles it: a.txt, a.txt.lck,
		// a.txt.lck, a.txt, a.txt, a.txt.lck, a.txt.
		list = rename("hide", list, "a.txt", "a.txt.lck");
		list = rename("hide", list, "a.txt.lck", "a.txt.lck");
		list = rename("unhide", list, "a.txt.lck", "a.txt");
		list = rename("unhide", list, "a.txt", "a.txt");
		list = rename("view", list, "a.txt", "a.txt.lck");
		list = rename("view", list, "a.txt.lck", "a.txt");
		new File(c, "a.txt").delete();
		Alert alert = (Alert) press("hide", pick(list, "a.txt"));
		assertEquals(AlertType.ERROR, alert.getType());
		// The error names the missing file.
		assertTrue(alert.getString().contains("a.txt"));
	}

	@Test
	public void locksAndUnlocksTheFilesOfAFolder() throws Exception {
		// mkdirs in inC creates d and d/e before their files.
		List list = inC("d/x.txt", "d/y.txt", "d/e/z.txt");
		final StringBuffer log = new StringBuffer();
		// Collects every emulator log message so the exit warning can be checked.
		LoggerAppender appender = new LoggerAppender() { public void append(LoggingEvent event) { log.append(event.getMessage()); } };
		Logger.addAppender(appender);
		list = (List) press("hide", pick(list, "d/"));
		assertEquals(set("x.txt.lck", "y.txt.lck", "e"), set(new File(c, "d").list()));
		// Hiding a folder renames only the files directly in it; subfolder e and its file are left
		// unchanged.
		assertArrayEquals(new String[] {"z.txt"}, new File(c, "d/e").list());
		press("unhide", pick(list, "d/"));
		assertEquals(set("x.txt", "y.txt", "e"), set(new File(c, "d").list()));
		// At exit the emulator warns of each file connection left open.
		press("exit", list);
		Logger.removeAppender(appender);
		assertFalse(log.toString(), log.toString().contains("open file connections"));
	}

	@Test
	public void changesThePassword() throws Exception {
		Displayable form = press("ch_pass", open());
		type(form, "new", "new");
		// OK stores "new" and returns to the list, and ch_pass opens the form again.
		form = press("ch_pass", press("ch_passok", form));
		type(form, "other", "other");
		// Cancel discards "other".
		press("exit", press("ch_passca", form));
		assertTrue(login("new") instanceof List);
	}

	@Test
	public void exitRemembersTheFolder() throws Exception {
		press("exit", press("view", pick(inC("sub/"), "sub/")));
		Displayable list = login("pw");
		// The saved folder is listed again after login.
		assertEquals("c/sub/", list.getTitle());
		// A saved folder that is gone is reported, and the next OK lists the roots.
		press("exit", list);
		new File(c, "sub").delete();
		Alert alert = (Alert) login("pw");
		assertEquals(AlertType.ERROR, alert.getType());
		assertEquals(set("c/", "e/"), entries(press("ch_passok", alert)));
	}

	@Test
	public void aboutShowsTheCredits() throws Exception {
		assertTrue(((Alert) press("about", open())).getString().contains("Le Van Binh"));
	}

	private Displayable start() throws Exception {
		// These arguments select the system class loader, file-backed record stores and the
		// emulator's file system, then name the MIDlet. MIDletBridge then holds the new instance.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "FileLock"});
		midlet = (FileLock) MIDletBridge.getCurrentMIDlet();
		// startApp runs on a thread of its own: wait, bounded, for its password form.
		for (int i = 0; i < 250 && !(screen() instanceof Form && ((Form) screen()).get(0) instanceof TextField); i++) {
			Thread.sleep(20);
		}
		return screen();
	}

	// First start: sets the password "pw" and returns the list of roots.
	private List open() throws Exception {
		return (List) login("pw", "pw");
	}

	// Starts FileLock and presses OK on its password form with the entries typed in.
	private Displayable login(String... entries) throws Exception {
		Displayable form = start();
		type(form, entries);
		return press("ch_passok", form);
	}

	// Makes the files (folders end with '/') under c/ after the first start, and opens c/.
	private List inC(String... files) throws Exception {
		List roots = open();
		for (String name : files) {
			File file = new File(c, name);
			file.getParentFile().mkdirs();
			assertTrue(name.endsWith("/") ? file.mkdir() : file.createNewFile());
		}
		return (List) press("view", pick(roots, "c/"));
	}

	private Displayable screen() {
		return Display.getDisplay(midlet).getCurrent();
	}

	// Presses FileLock's command on the screen and waits, bounded, for the next screen; null once
	// the MIDlet has ended.
	private Displayable press(String command, Displayable on) throws Exception {
		// command must name a Command field declared in FileLock; otherwise getDeclaredField
		// throws NoSuchFieldException.
		Field field = FileLock.class.getDeclaredField(command);
		field.setAccessible(true);
		Displayable before = screen();
		midlet.commandAction((Command) field.get(midlet), on);
		// The wait is bounded at 250 × 20 ms, about 5 s. It ends early when the MIDlet ends or a
		// different screen object appears, and a command that keeps the same screen waits the
		// whole bound.
		for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet && screen() == before; i++) {
			Thread.sleep(20);
		}
		return MIDletBridge.getCurrentMIDlet() == midlet ? screen() : null;
	}

	// Presses the command on the only file in c/ and checks its name on disk afterwards.
	private List rename(String command, List list, String entry, String after) throws Exception {
		list = (List) press(command, pick(list, entry));
		// c.list() must hold exactly that one name, so rename only suits a c/ with a single file.
		assertArrayEquals(new String[] {after}, c.list());
		return list;
	}

	private void type(Displayable form, String... texts) {
		// The texts fill the form's items in order, so item i must be a TextField.
		for (int i = 0; i < texts.length; i++) {
			((TextField) ((Form) form).get(i)).setString(texts[i]);
		}
	}

	private List pick(List list, String entry) {
		for (int i = 0; i < list.size(); i++) {
			// Every entry equal to the given text is selected; with no match the selection is left
			// as it was.
			if (list.getString(i).equals(entry)) { list.setSelectedIndex(i, true); }
		}
		return list;
	}

	private Set<String> entries(Displayable list) {
		Set<String> entries = new HashSet<String>();
		// A set ignores the order of entries, so checks do not depend on how the listing is
		// sorted.
		for (int i = 0; i < ((List) list).size(); i++) { entries.add(((List) list).getString(i)); }
		return entries;
	}

	private Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}
}

/*
 * Desktop launcher that resolves an application's codebase URL, fetches its launcher.properties,
 * syncs the listed resources into a local cache and starts the application as a separate JVM
 * process. main styles the UI, shows a splash dialog and calls init with the command-line
 * arguments; init may also be reached from the combo box or from a later startup notification.
 * init hands off to TaskDownloadFiles, whose done() starts TaskLaunchApplication, so files are
 * downloaded before the launch. Both tasks share one StringBuffer classpath, which the download
 * task fills and the launch task reads. The dialog's status label, combo panel and progress bar
 * are shared by all paths and updated as each stage succeeds or fails.
 */
package com.galraria.jmap.launcher;

import com.install4j.api.launcher.StartupNotification;
import com.galraria.jmap.launcher.fonts.MaterialIcons;
import com.galraria.jmap.launcher.fonts.Roboto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppLauncher
{
	private static final Logger log = LogManager.getLogger(AppLauncher.class);
	private JDialog dialog;
	private JLabel labelProgressText;
	private JComboBox comboBox;
	private JPanel panelComboBox;
	private CustomProgressBar progress;
	
	public static void main(String[] args) throws Exception
	{
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		// Every font resource in the look-and-feel defaults is swapped for Roboto regular at the
		// same point size; this runs before any component is built, so the splash dialog picks up
		// the new fonts.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, new FontUIResource(Roboto.REGULAR.deriveFont((float)((FontUIResource)value).getSize())));
			}
		}

		AppLauncher appLauncher = new AppLauncher();

		appLauncher.showSplashScreen();

		// A later startup notification passes its single argument to init, so a second request
		// reuses this launcher and dialog; init is synchronized, so it cannot overlap a run
		// already in progress.
		StartupNotification.registerStartupListener(arg ->
		{
			try {
				appLauncher.init(new String[] { arg });
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		});
		
		// Runs on the main thread with the original arguments; an empty array makes init show the
		// application picker instead of launching.
		appLauncher.init(args);
	}

	/**
	 * Builds an undecorated, non-modal 400x250 splash in a single-column GridBagLayout: quit link,
	 * image, a filler row, status text, the hidden picker row and the progress bar, in rows 0 to
	 * 5.
	 */
	private void showSplashScreen() throws IOException {
		dialog = new JDialog((Frame)null);
		dialog.setModal(false);
		dialog.setUndecorated(true);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.WHITE);                   
		panel.setOpaque(true);
		panel.setMinimumSize(new Dimension(400, 250));
		panel.setPreferredSize(new Dimension(400, 250));

		BufferedImage bufferedImage = null;
		// The image is read from a path relative to the working directory; any failure leaves
		// bufferedImage null and the label falls back to a fixed 260x156 blank area so the layout
		// keeps its shape.
		try { bufferedImage = ImageIO.read(new File("images/JMapSplashLoading.png")); }
		catch(Exception e) {}

		JLabel labelImage = new JLabel((bufferedImage != null ? new ImageIcon(bufferedImage) : null));
		labelImage.setOpaque(true);
		labelImage.setBackground(Color.WHITE);
		if (bufferedImage == null) {
			labelImage.setMinimumSize(new Dimension(260, 156));
			labelImage.setPreferredSize(new Dimension(260, 156));
		}

		MouseListener mouseListenerQuit = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				System.exit(0);
			}
		};
		
		HyperlinkLabel hyperlinkLabelQuit = new HyperlinkLabel(ResLoader.getString("quit"), mouseListenerQuit);
		hyperlinkLabelQuit.setForeground(Color.GRAY);
		hyperlinkLabelQuit.setFont(hyperlinkLabelQuit.getFont().deriveFont(12f));

		panel.add(hyperlinkLabelQuit, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5), 0, 0));		
		panel.add(labelImage, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// The empty label in row 2 is the only row with weighty 1, so it absorbs spare height and
		// pushes the status, picker and progress rows to the bottom.
		panel.add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		labelProgressText = new JLabel(" ");
		labelProgressText.setForeground(Color.GRAY);
		labelProgressText.setBackground(Color.WHITE);
		labelProgressText.setOpaque(true);
		labelProgressText.setFont(labelProgressText.getFont().deriveFont(13f));
		panel.add(labelProgressText, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		
		comboBox = new JComboBox(getAvailableApplications());
		// A blank first item is inserted only when cached applications exist, so the picker opens
		// with nothing chosen; with no cached apps the list stays empty.
		if (comboBox.getItemCount() > 0) {
			comboBox.insertItemAt("", 0);
			comboBox.setSelectedIndex(0);			
		}
		// Editable so a URL or .jmap path can be typed; Enter in the editor triggers the same path
		// as the launch icon.
		comboBox.setEditable(true);
		comboBox.getEditor().getEditorComponent().addKeyListener
		(
			new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						loadApplication();
					}
				}
			}
		);

		panelComboBox  = new JPanel(new GridBagLayout());
		panelComboBox.setOpaque(false);
		panelComboBox.setVisible(false);
		panelComboBox.add(comboBox, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		MouseListener mouseListenerLaunch = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				loadApplication();
			}
		};
		// The launch icon is a glyph from the MaterialIcons font, so it renders only with that
		// font set below.
		HyperlinkLabel hyperlinkLabelLaunch = new HyperlinkLabel("\uE895", mouseListenerLaunch);
		hyperlinkLabelLaunch.setFont(MaterialIcons.PLAIN.deriveFont(18f));
		hyperlinkLabelLaunch.setForeground(Color.GRAY);
		hyperlinkLabelLaunch.setToolTipText("Launch");		
		panelComboBox.add(hyperlinkLabelLaunch, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(panelComboBox, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 10), 0, 0));

		progress = new CustomProgressBar();
		panel.add(progress, new GridBagConstraints(0, 5, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

		dialog.add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(null);		        
		// The progress bar width is taken from the packed dialog, so it must be set after pack();
		// its height is fixed at 3 pixels.
		progress.setMinimumSize(new Dimension(dialog.getSize().width, 3));
		progress.setPreferredSize(new Dimension(dialog.getSize().width, 3));
		dialog.setVisible(true);
	}
	
	/**
	 * Scans the cache layout applications/<serial>/<checksum>/launcher.properties, creating the
	 * base folders if absent, and returns one item per properties file that has a codebase.
	 * Unreadable files are skipped; the result is sorted case-insensitively by the item's text.
	 */
	private ApplicationItem[] getAvailableApplications() {
		List<ApplicationItem> listApplications = new ArrayList<>();
		File fileJMap = Utils.getDotJMapFile();
		if (!fileJMap.exists()) {
			fileJMap.mkdir();
		}
		File fileApplications = new File(fileJMap, "applications");
		if (!fileApplications.exists()) {
			fileApplications.mkdir();
		}
		File[] filesSerialNumbers = fileApplications.listFiles();
		for(File fileSerialNumber : filesSerialNumbers) {
			if (fileSerialNumber.isDirectory()) {
				File[] filesMd5Codebases = fileSerialNumber.listFiles();
				for(File file : filesMd5Codebases) {
					File launcherFile = new File(file, "launcher.properties");
					if (launcherFile.exists()) {
						Properties launcherProperties = new Properties();
						try(FileInputStream fis = new FileInputStream(launcherFile)) {
							launcherProperties.load(fis);
						}
						catch(Exception e) {
							continue;
						}
						if (launcherProperties.getProperty("codebase", null) != null) {
							listApplications.add(new ApplicationItem(launcherProperties.getProperty("name", null), launcherProperties.getProperty("codebase", null)));
						}
					}
				}
			}
		}
		listApplications.sort((o1, o2) -> { return o1.toString().compareToIgnoreCase(o2.toString()); });
		return listApplications.toArray(new ApplicationItem[]{});
	}

	/**
	 * Commits the editor text as the selection, so a typed URL becomes a String item while a
	 * picked entry stays an ApplicationItem.
	 */
	private void loadApplication() {
		comboBox.setSelectedItem(comboBox.getEditor().getItem());
		// Runs later on its own thread; an IOException from init is reported by showing the picker
		// again with the select prompt.
		Runnable runnable = () -> {
			try {
				String launchUrl;
				if (comboBox.getSelectedItem() instanceof String) {
					launchUrl = (String)comboBox.getSelectedItem();
				}
				else {
					launchUrl = ((ApplicationItem)comboBox.getSelectedItem()).getUrl();
				}
				if (launchUrl != null && !launchUrl.trim().isEmpty()) {
					init(new String[] { launchUrl });
				}
			}
			catch(IOException e) {
				log.error("Unable to load application.", e);
				labelProgressText.setText(ResLoader.getString("select_app_or_enter_url"));
				panelComboBox.setVisible(true);
			}
		};
		TaskUpdateUI taskUpdateUI = new TaskUpdateUI(ResLoader.getString("getting_config"), runnable);
		// The selection is checked again here so an empty or null URL never starts the worker;
		// only a non-empty value leads to the status update and then init.
		String url;
		if (comboBox.getSelectedItem() instanceof String) {
			url = (String)comboBox.getSelectedItem();
		}
		else {
			url = ((ApplicationItem)comboBox.getSelectedItem()).getUrl();
		}
		if (url != null && !url.isEmpty())
			taskUpdateUI.execute();
	}

	/**
	 * Resolves args[0] to a codebase, loads launcher properties from the network (or the cached
	 * copy when the download throws), then starts the download task. Synchronized so calls from
	 * the startup listener and from the picker run one at a time.
	 */
	private synchronized void init(String[] args) throws IOException
	{
		Utils.initSsl();
		File appHome = null;

		if (args == null || args.length == 0) {
			log.warn("Empty args.");
			labelProgressText.setText(ResLoader.getString("select_app_or_enter_url"));
			panelComboBox.setVisible(true);
			comboBox.requestFocus();
			return;
		}

		String codebase;
		// A .jmap argument is a file whose trimmed text is the codebase; a missing file or a
		// directory falls back to the picker.
		if (args[0].endsWith(".jmap")) {
			log.info("Arg 0 ==> " + args[0]);
			File file = new File(args[0]);
			if (!file.exists() || file.isDirectory()) {
				log.warn("Arg 0 ==> " + args[0] + " doesn't exist or is a directory.");
				labelProgressText.setText(ResLoader.getString("select_app_or_enter_url"));
				panelComboBox.setVisible(true);
				comboBox.requestFocus();
				return;
			}
			byte[] data = new byte[(int)file.length()];
			try(FileInputStream fis = new FileInputStream(file)) {
				fis.read(data);
			}
			catch(Exception e) {
				log.error("Unable to read file.", e);
			}
			codebase = new String(data).trim();
		}
		else {
			codebase = args[0];
		}
		log.info("Codebase ==> " + codebase);
		// Only http and https codebases continue; anything else is put back into the editor so the
		// user can correct it.
		if (!codebase.startsWith("http://") && !codebase.startsWith("https://")) {
			log.warn("Codebase ==> " + codebase + " is invalid.");
			labelProgressText.setText(ResLoader.getString("select_app_or_enter_url"));
			comboBox.setSelectedItem(codebase);
			panelComboBox.setVisible(true);
			comboBox.requestFocus();
			return;
		}

		String launcherUrl = null;
		if (codebase.endsWith("/launcher.properties")) {
			launcherUrl = codebase;
		}
		else {
			launcherUrl = codebase + (!codebase.endsWith("/") ? "/" : "") + "launcher.properties";
		}
		log.info("Launcher URL ==> " + launcherUrl);
		Properties launcherProperties = new Properties();

		File fileJMap = Utils.getDotJMapFile();
		if (!fileJMap.exists()) {
			fileJMap.mkdir();
		}
		File fileApplications = new File(fileJMap, "applications");
		if (!fileApplications.exists()) {
			fileApplications.mkdir();
		}
		// Jars and native libraries live under applications/libs, shared by all cached
		// applications rather than stored per appHome.
		File fileLibs = new File(fileApplications, "libs");
		if (!fileLibs.exists()) {
			fileLibs.mkdir();
		}
		File fileNativeLibs = new File(fileLibs, "native");
		if (!fileNativeLibs.exists()) {
			fileNativeLibs.mkdir();
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int statusCode = Utils.getFile(launcherUrl, baos);
			log.info("Result reading from launcher URL ==> " + statusCode);
		    if (statusCode == HttpURLConnection.HTTP_OK) {
		    	launcherProperties.load(new ByteArrayInputStream(baos.toByteArray()));
		    	// The codebase is replaced by the server's own value and normalised to end in "/",
		    	// which the relative URL resolution in TaskDownloadFiles relies on.
		    	codebase = launcherProperties.getProperty("codebase");
		    	if (codebase != null) {
			    	if (!codebase.endsWith("/")) {
			    		codebase = codebase + "/";
			    		launcherProperties.setProperty("codebase", codebase);
			    	}
			    	// appHome is applications/<serialNumber>/<checksum of codebase>, the same
			    	// layout getAvailableApplications scans; the properties are saved there for
			    	// offline use.
			    	File fileServer = new File(fileApplications, launcherProperties.getProperty("serialNumber"));
			    	appHome = new File(fileServer, Utils.getChecksum(codebase.getBytes()));
			    	if (!appHome.exists()) {
			    		appHome.mkdirs();
			    	}
			    	try(FileOutputStream fos = new FileOutputStream(new File(appHome, "launcher.properties"))) {
			    		launcherProperties.store(fos, "Launcher");
			    	}
		    	}
		    }
		    else {
		    	// A non-200 status leaves appHome null, so the check further down takes the picker
		    	// branch.
		    	labelProgressText.setText(ResLoader.getString("unable_to_download_app") + " [" + statusCode + "]");
		    }
		}
		catch(Exception ex) {
			log.error("Unable to load launcher properties file.", ex);
			if (codebase != null) {
		    	if (!codebase.endsWith("/")) {
		    		codebase = codebase + "/";
		    	}
				String codebaseMd5 = Utils.getChecksum(codebase.getBytes());
				try (Stream<Path> stream = Files.find(fileApplications.toPath(), 3, (path, attr) -> path.toFile().isDirectory() && String.valueOf(path).endsWith(codebaseMd5))) {
					List<Path> list = stream.collect(Collectors.toList());
					if (list.size() == 1) {
						try(FileInputStream fis = new FileInputStream(new File(list.get(0).toFile(), "launcher.properties"))) {
							launcherProperties.load(fis);
						}
				    	File fileServer = new File(fileApplications, launcherProperties.getProperty("serialNumber"));
				    	appHome = new File(fileServer, Utils.getChecksum(codebase.getBytes()));
					}
				}
			}
		}

		log.info("Launcher properties valid ==> " + (launcherProperties.size() > 0) + ", codeBase ==> " + codebase + ", appHome ==> " + appHome);
    	// Launching needs all three: non-empty properties, a codebase and an appHome; otherwise
    	// the picker is shown.
    	if (launcherProperties.size() > 0 && codebase != null && appHome != null) {
			// Entries are relative to appHome, which becomes the child process's working
			// directory; "classes" is appHome/classes.
			StringBuffer sbClassPath = new StringBuffer();
			sbClassPath.append("classes");
			String[] commandLineArgs = null;
			// Arguments after the first are forwarded unchanged to the launched application, after
			// its own arguments.
			if (args.length > 1) {
				commandLineArgs = new String[args.length - 1];
				System.arraycopy(args, 1, commandLineArgs, 0, commandLineArgs.length);
			}
			TaskLaunchApplication taskLaunchApplication = new TaskLaunchApplication(launcherProperties, appHome, sbClassPath, fileNativeLibs, commandLineArgs);
			TaskDownloadFiles taskDownloadFiles = new TaskDownloadFiles(launcherProperties, fileLibs, fileNativeLibs, appHome, sbClassPath, taskLaunchApplication);
			taskDownloadFiles.execute();
    	}
    	else {
			labelProgressText.setText(ResLoader.getString("select_app_or_enter_url"));
			panelComboBox.setVisible(true);
    	}
	}
	
	/**
	 * Downloads every resource listed in launcher.properties that is missing locally or whose MD5
	 * differs, appending each jar to the shared classpath and publishing cumulative byte counts to
	 * the progress bar.
	 */
	class TaskDownloadFiles extends SwingWorker<Void, Double> {
		private final Properties launcherProperties;
		private final File appHome, fileLibs, fileNativeLibs;
		private final SwingWorker taskToExecuteWhenDone;
		private final StringBuffer sbClassPath;

		public TaskDownloadFiles(Properties launcherProperties, File fileLibs, File fileNativeLibs, File appHome, StringBuffer sbClassPath, SwingWorker taskToExecuteWhenDone) {
			this.launcherProperties = launcherProperties;
			this.fileLibs = fileLibs;
			this.fileNativeLibs = fileNativeLibs;
			this.appHome = appHome;
			this.taskToExecuteWhenDone = taskToExecuteWhenDone;
			this.sbClassPath = sbClassPath;
		}
			
		@Override
		protected Void doInBackground() throws Exception {
			log.info("Downloading files ...");
			panelComboBox.setVisible(false); 
			// Resources are keyed resource.<n>.filename, .length, .checksum and .nativelib for n
			// from 0 to resourcesCount-1; the lengths are summed first to set the progress bar's
			// maximum.
			int resourcesCount = Integer.parseInt(launcherProperties.getProperty("resourcesCount", "0"));
			double totalBytes = 0, processedBytes = 0;
			String codebase = launcherProperties.getProperty("codebase");
			for(int fileIx = 0; fileIx < resourcesCount; fileIx++) {
				totalBytes += Double.parseDouble(launcherProperties.getProperty("resource." + fileIx + ".length", "0"));
			}
			log.info("resourcesCount[" + resourcesCount + "] totalBytesExpected[" + totalBytes + "]");
			progress.setMaxValue(totalBytes);
			for(int fileIx = 0; fileIx < resourcesCount; fileIx++) {
				String filename = launcherProperties.getProperty("resource." + fileIx + ".filename");
				// Example: "lib/foo.jar" gives shortFilename "foo.jar"; a name without "/" is used
				// whole.
				String shortFilename = filename.indexOf('/') != -1 ? filename.substring(filename.lastIndexOf('/') + 1) : filename;
				long length = Long.parseLong(launcherProperties.getProperty("resource." + fileIx + ".length", "0"));
				String resourceChecksum = launcherProperties.getProperty("resource." + fileIx + ".checksum");
				boolean nativeLib = Boolean.parseBoolean(launcherProperties.getProperty("resource." + fileIx + ".nativelib", "false"));
				
				File fileToSave = null;
				// Placement: native libraries go flat into the native folder; jars go to
				// libs/<name>/<checksum>/<name>, so each version of a jar has its own folder that
				// applications can share; other files go under appHome at their relative path.
				if (nativeLib) {
					fileToSave = new File(fileNativeLibs, shortFilename);
				}
				else if (filename.endsWith(".jar")) {
					fileToSave = new File(fileLibs, shortFilename + File.separator + resourceChecksum + File.separator + shortFilename);
				}
				else {
					fileToSave = new File(appHome, filename);
				}
				boolean fileToSaveExists = fileToSave.exists();
				boolean sameFileChecksum = Utils.getFileChecksum(MessageDigest.getInstance("MD5"), fileToSave).equalsIgnoreCase(resourceChecksum);
				
				log.info("fileIx[" + fileIx + "] filename[" + filename + "] shortFilename[" + shortFilename + "] expectedLength[" + length + "] expectedChecksum[" + resourceChecksum + "] fileToSave[" + fileToSave + "] fileToSaveExists[" + fileToSaveExists + "] sameFileChecksum[" + sameFileChecksum + "] nativeLib[" + nativeLib + "]");
				if (!fileToSaveExists || !sameFileChecksum) {
					labelProgressText.setText(fileToSave.getName());
					try {
				    	URL baseUrl = new URL(codebase);
						URL theUrl = new URL(baseUrl, filename);
						int statusCode = Utils.getFile(theUrl.toExternalForm(), fileToSave);
						log.info("fileIx[" + fileIx + "] filename[" + filename + "] statusCode[" + statusCode + "]");
						if (statusCode != HttpURLConnection.HTTP_OK) {
							throw new IOException(theUrl + " ==> " + statusCode);
						}
						// A native-library jar is unpacked: only its .dll entries are written into
						// the native folder, replacing any existing file of the same name.
						if (nativeLib && filename.endsWith(".jar")) {
							byte[] buffer = new byte[1024];
							try(ZipInputStream zis = new ZipInputStream(new FileInputStream(fileToSave))) {
								ZipEntry zipEntry = zis.getNextEntry();
								while(zipEntry != null){
									String nativeLibFileName = zipEntry.getName();
									if (!nativeLibFileName.toLowerCase().endsWith(".dll")) {
										zipEntry = zis.getNextEntry();
										continue;
									}
									File unzippedNativeLib = new File(fileNativeLibs, nativeLibFileName);
									// The canonical path must lie inside the native folder, so
									// entry names with ".." or absolute paths are skipped with a
									// warning.
									if (!unzippedNativeLib.getCanonicalPath().startsWith(fileNativeLibs.getCanonicalPath() + File.separator)) {
										log.warn("fileIx[" + fileIx + "] filename[" + filename + "] skipping entry outside native libs folder [" + nativeLibFileName + "]");
										zipEntry = zis.getNextEntry();
										continue;
									}
									if (unzippedNativeLib.exists()) {
										unzippedNativeLib.delete();
									}
									try(FileOutputStream fos = new FileOutputStream(unzippedNativeLib)) {
										int len;
										while ((len = zis.read(buffer)) > 0) {
											fos.write(buffer, 0, len);
										}
									}
									zipEntry = zis.getNextEntry();
								}
								zis.closeEntry();
							}
						}
					}
					catch(Exception e) {
						// The failure is logged and rethrown, ending the loop; done() then reports
						// it through get().
						log.info("fileIx[" + fileIx + "] filename[" + filename + "]", e);
						throw e;
					}
				}
				// Every jar is added to the classpath, whether downloaded or cached. Example: with
				// appHome at applications/<serial>/<checksum>,
				// "../../libs/foo.jar/<checksum>/foo.jar" resolves to
				// applications/libs/foo.jar/<checksum>/foo.jar.
				if (filename.endsWith(".jar")) {
					if (sbClassPath.length() > 0)
						sbClassPath.append(File.pathSeparator);
					sbClassPath.append("..").append(File.separator).append("..").append(File.separator).append("libs").append(File.separator).append(shortFilename).append(File.separator).append(resourceChecksum).append(File.separator).append(shortFilename);
				}
				// Skipped files still count toward progress, so the bar reaches the total even
				// when everything is cached.
				processedBytes += length;
				publish(processedBytes);
			}
			publish(totalBytes);
			return null;
		}
		
		@Override
	    protected void process(List<Double> chunks) {
			// Only the last published value matters because each one is a running total.
			progress.setValue(chunks.get(chunks.size() - 1));
	    }
		
		@Override
	    protected void done() {
	    	try {
	    		get();
	    	}
	    	catch(Exception e) {
	    		log.error("Unable to download files.", e);
	    		labelProgressText.setText(ResLoader.getString("unable_to_download_app"));
	    		panelComboBox.setVisible(true);
	    		return;
	    	}
	    	if (taskToExecuteWhenDone != null)
	    		taskToExecuteWhenDone.execute();
	    }
		
		public String getClassPath() {
			return sbClassPath.toString();
		}
	}

	/**
	 * Builds a java command line from the running JVM, proxy settings, launcher properties and
	 * classpath, then starts it in appHome with its output sent to log files; the launcher exits
	 * once the process has started.
	 */
	class TaskLaunchApplication extends SwingWorker<Void, Void> {
		private final Properties launcherProperties;
		private final File appHome;
		private final StringBuffer classPath;
		private final File fileNativeLibs;
		private final String[] commandLineArgs;

		public TaskLaunchApplication(Properties launcherProperties, File appHome, StringBuffer classPath, File fileNativeLibs, String[] commandLineArgs) {
			this.launcherProperties = launcherProperties;
			this.appHome = appHome;
			this.classPath = classPath;
			this.fileNativeLibs = fileNativeLibs;
			this.commandLineArgs = commandLineArgs;
		}

		@Override
		protected Void doInBackground() throws Exception {
			String osName = System.getProperty("os.name");

			log.info("Launching application ...");
			labelProgressText.setText(ResLoader.getString("launching"));
			progress.setValue(0);

			List<String> commandAndParams = new ArrayList<>();
			String javaHome = System.getProperty("java.home");
			// The child uses the same Java runtime as this launcher; on Windows the path is
			// wrapped in quotes.
			String javaBin = javaHome + File.separator + "bin" + File.separator + "java" + (osName.startsWith("Win") ? ".exe" : "");
			if (osName.startsWith("Win")) {
				javaBin = "\"" + javaBin + "\"";
			}
			log.info("javaHome[" + javaHome + "] javaBin[" + javaBin + "]");
			commandAndParams.add(javaBin);

			if (osName.startsWith("Mac")) {
				// On macOS the launcher home is taken as five levels above java.home; if its
				// Resources/app.icns exists it is copied to appHome's parent, and the relative
				// -Xdock:icon path resolves from the child's working directory.
				File fileLauncherHome = new File(javaHome).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
				File icns = new File(fileLauncherHome, "Resources/app.icns");
				if (icns.exists()) {
					Files.copy(icns.toPath(), new File(appHome, "../app.icns").toPath(), StandardCopyOption.REPLACE_EXISTING);
					commandAndParams.add("-Xdock:icon=../app.icns");
				}
			}

			appendProxySettings(commandAndParams);

			// Tokenizer: a run without whitespace or quotes, a double-quoted span or a
			// single-quoted span. Example: -Xms64m "-Dx=a b" gives -Xms64m and "-Dx=a b", with the
			// quotes kept.
			Pattern regex = Pattern.compile("[^\\s\"']+|\"[^\"]*\"|'[^']*'");
			// On Windows and Unix-like systems "-Xdock:name=JMap" is removed from the VM
			// arguments; on other systems they are used as given.
			String javaVmArgs = (! (osName.startsWith("Win") || osName.contains("nix") || osName.contains("nux") || osName.indexOf("aix") > 0) ? launcherProperties.getProperty("javaVmArgs") : Utils.replace(launcherProperties.getProperty("javaVmArgs"), "-Xdock:name=JMap", ""));
			log.info("javaVmArgs[" + javaVmArgs + "]");
			commandAndParams.add("-Xmx" + launcherProperties.getProperty("maxHeapSize"));
			if (osName.startsWith("Win")) {
				commandAndParams.add("-Djava.library.path=" + fileNativeLibs);
			}
			Matcher regexMatcher = regex.matcher(javaVmArgs.trim());
			while (regexMatcher.find()) {
				String javaVmArg = regexMatcher.group();
				// Tokens starting with --add-exports are left out of the child's VM arguments.
				if (javaVmArg.startsWith("--add-exports"))
					continue;
				commandAndParams.add(javaVmArg);
			}

			commandAndParams.add("-cp");
			commandAndParams.add(classPath.toString());
			commandAndParams.add("com.galraria.jmap.client.application.JMapApplicationLauncher");
			
			// Application arguments come after the main class and use the same tokenizer as the VM
			// arguments.
			regexMatcher = regex.matcher(launcherProperties.getProperty("arguments"));
			while (regexMatcher.find()) {
				commandAndParams.add(regexMatcher.group());
			}
			
			if (launcherProperties.containsKey("codebase")) {
				String codebase = launcherProperties.getProperty("codebase");
		    	if (codebase.endsWith("/")) {
		    		codebase = codebase.substring(0, codebase.length() - 1);
		    	}
				commandAndParams.add("-codebase");
				commandAndParams.add(codebase);
			}
			if (commandLineArgs != null) {
				Collections.addAll(commandAndParams, commandLineArgs);
			}

			log.info("commandAndParams" + commandAndParams);
			ProcessBuilder processBuilder = new ProcessBuilder(commandAndParams.toArray(new String[]{}));
			// Running in appHome makes the relative classpath entries and the icon path resolve;
			// stderr and stdout go to err.log and out.log there.
			processBuilder.directory(appHome);
			processBuilder.redirectError(new File(appHome, "err.log"));
			processBuilder.redirectOutput(new File(appHome, "out.log"));
			processBuilder.start();
			return null;
		}

		@Override
		protected void done() {
			try {
				get();
			}
			catch(Exception e) {
				log.error("Unable to launch application.", e);
				labelProgressText.setText(ResLoader.getString("select_app_or_enter_url"));
				panelComboBox.setVisible(true);
				return;
			}
			System.exit(0);
		}

		private void appendProxySettings(List<String> commandAndParams) {
			// append VM options from .vmoptions file related to proxy config
			try {
				// Only .vmoptions files in the current working directory are considered, and lines
				// are copied only when exactly one such file exists.
				File[] files = new File(".").listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".vmoptions");
					}
				});
				log.info("appendProxySettings - found " + files.length + " .vmoptions file(s)");
				if (files.length == 1) {
					try(BufferedReader bufferedReader = new BufferedReader(new FileReader(files[0]))) {
						String line = "";
						while ((line = bufferedReader.readLine()) != null) {
							// Only lines beginning with -Dhttp.proxy or -Dhttps.proxy are passed
							// on; errors are logged and the launch goes ahead without them.
							if (line.startsWith("-Dhttp.proxy") || line.startsWith("-Dhttps.proxy")) {
								commandAndParams.add(line);
							}
						}
					}
				}
			}
			catch(Exception e) {
				log.error("appendProxySettings - loading .vmoptions file(s)", e);
			}
		}
	}

	/**
	 * Shows a status message and hides the picker, then runs the given task on a new thread, so
	 * the blocking network work in init stays off the event dispatch thread.
	 */
	class TaskUpdateUI extends SwingWorker<Void, Void> {
		private final String message;
		private final Runnable taskToExecuteWhenDone;

		public TaskUpdateUI(String message, Runnable taskToExecuteWhenDone) {
			this.message = message;
			this.taskToExecuteWhenDone = taskToExecuteWhenDone;
		}

		@Override
		protected Void doInBackground() throws Exception {
			panelComboBox.setVisible(false);
			labelProgressText.setText(message);
			return null;
		}

		@Override
		protected void done() {
			// done() runs on the event dispatch thread; starting a plain Thread keeps init's
			// downloads from freezing the dialog.
			if (taskToExecuteWhenDone != null)
				new Thread(taskToExecuteWhenDone).start();
		}
	}
}

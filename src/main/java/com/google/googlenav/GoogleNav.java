package com.google.googlenav;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.BlockBox;
import unnamed.CellInfo;
import unnamed.CellRecord;
import unnamed.CharUtil;
import unnamed.Alignment;
import unnamed.CanvasPainter;
import unnamed.CompactStyleItem;
import unnamed.Config;
import unnamed.Controller;
import unnamed.DateTimeForm;
import unnamed.EdgeNode;
import unnamed.FileStore;
import unnamed.HelpScreen;
import unnamed.Logger;
import unnamed.MainCanvas;
import unnamed.SessionCore;
import unnamed.Platform;
import unnamed.SettingsStore;
import unnamed.SourceProvider;
import unnamed.StreamTask;
import unnamed.StringUtil;

/**
 * Main GoogleNav MIDlet.  Handles initial launch and launching
 * URLs.
 */
public class GoogleNav extends MIDlet implements Runnable {

  /** whether &quot;main app&quot; has been started. */
  private boolean started;

  /** time when GoogleNav has started running. */
  private static volatile long startTime;

  /** whether the strings have to be loaded remotely. */
  private static volatile boolean needRemoteStrings;

  /** whether we are in the process of exiting. */
  private boolean exiting;

  /** What kind of platform request are we making? Action to take. */
  private int pendingAction;

  /**
   * Lock that makes closeMain one teardown at a time; settings and session are read and nulled
   * only under it.
   */
  private Object stateLock;

  /**
   * Handed to Logger.createTask in startRequest; run() waits on it for the pending logging task.
   */
  private Object runLock;

  /** Open Uri request: logging task. */
  private StreamTask pendingTask;

  /** Open Uri request: document uri/phone number. */
  private String pendingUrl;

  /** Open Uri action. */
  private static final int ACTION_OPENURI = 1;

  /** Shutdown action. */
  private static final int ACTION_SHUTDOWN = 2;

  /** startup screen shown while loading. */
  private MainCanvas mainCanvas;

  /** settings store. */
  private volatile SettingsStore settings;

  /** canvas on which the app is drawn. */
  private Config canvas;

  /** cell id session. */
  private SessionCore session;

  /** platform-specific ID of device. */
  private String platformId;

  /** Initializes the MIDlet state. */
  public void constructorMainApp() {
    started = false;
    exiting = false;
    pendingAction = 0;

    // closeMain and run synchronize on these locks, so this must run before either; a null lock
    // throws NullPointerException.
    stateLock = new Object();
    runLock = new Object();
  }
  
  // Start VserV Code
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning = false; 
    static boolean isEndInstanceRunning = false; 
    
// end VserV Code
    

  private void finishApp(boolean fully) {
    // closeMain runs first on both paths; fully only decides whether AppState is shut down and
    // the end banner requested.
    closeMain(fully);
    
    if (fully) {
    // start VserV Code  
	vservMidlet = this;
    // The flag is static and only ever set to true, so the end banner is requested at most once
    // per loaded class.
    if(isEndInstanceRunning)
    	return;
    
    isEndInstanceRunning = true;
    
	configHashTable = new Hashtable();	

	//Enter your content publisher id
	configHashTable.put("zoneId", "YOUR_ZONE_ID");
	
	/**
	 * End Event Banner Configuration.
	 */
	configHashTable.put("showAds", "true");
	configHashTable.put("staticAdTemplate", "staticAd_end.txt");
	configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
	configHashTable.put("staticAdPosition", "0");
	configHashTable.put("viewMandatory", "true");
	configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");

	/**
	 * To show ad in mandatorily even if internet connection is not available set  staticAdOnlyOnFailure = "false"
	 * To show files from resources folder in display in case of no network set  staticAdOnlyOnFailure = "true" 
	 * By default it will be "false"
	 */
	
	configHashTable.put("staticAdOnlyOnFailure", "false"); 
	
	VservManager vservManager = new VservManager(vservMidlet, configHashTable); 
	
	vservManager.showAtEnd();  
	
    // end VservCode 
    }
  }


  /**
   * @see javax.microedition.midlet.MIDlet#pauseApp()
   */
  public void pauseApp() {
	  // Until VservManager.startMainApp is set, the main app has not started and there is nothing
	  // to pause.
	  if(!VservManager.startMainApp)
		  return;
    pauseMainApp();
  }


  /**
   * Once VservManager.startMainApp is true, this starts or resumes the main app; before that it
   * only requests the start banner, once.
   */
  protected void startApp() {
	  // start VservCode
	  if(VservManager.startMainApp){
		  // it's time to start google maps
		  this.startMainApp();
		  return;
	  }
	  
	  // A second startApp while the start banner is in progress must not build another manager.
	  if(isStartInstanceRunning)
		  return;
	  
	  isStartInstanceRunning = true;
	  
	  // set the vserv config parameters
	  configHashTable = new Hashtable();  
	  
	  //Enter your content publisher id
	  configHashTable.put("zoneId", "YOUR_ZONE_ID");
	  
	  // Start Event Banner Configuration.
	  configHashTable.put("showAds", "true");
	  configHashTable.put("staticAdTemplate", "staticAd_start.txt");  
	  configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
	  configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
	  configHashTable.put("staticAdPosition", "0");
	  configHashTable.put("viewMandatory", "true");
	  
	  /**
		 * To show ad in mandatorily even if internet connection is not available set  staticAdOnlyOnFailure = "false"
		 * To show files from resources folder in display in case of no network set  staticAdOnlyOnFailure = "true" 
		 * By default it will be "false".
		 */
	  
	  configHashTable.put("staticAdOnlyOnFailure", "false");
	  
	  // End Event Banner Configuration.
	  
	  VservManager vservManager = new VservManager(this, configHashTable);  
	  
	  vservManager.showAtStart();	  
	  
    // end VservCode 
  }


  /**
   * Starts the &quot;main app&quot;, the part of GoogleNav that
   * actually runs an interactive session.
   */
  public void startMainApp() {
    // startApp is called again after each resume, so a started app only resumes settings and never
    // runs startup twice.
    if (started) {
      if (settings != null) {
        settings.resume();
      }
      return;
    }

    started = true;
    // Base for the elapsed times logged as "guif" or "guis" in run().
    startTime = System.currentTimeMillis();
    needRemoteStrings = false;
    Platform.init(this);

    // init the vendor specific phone settings
    ((Platform) Platform.getInstance()).initVendorSettings();

    CellRecord.setCurrentInstance(new CellRecord(false, false, false));

    // Create the startup screen
    mainCanvas = new MainCanvas();

    // Display the startup screen
    Display.getDisplay(this).setCurrent(mainCanvas);

    // pendingAction is still 0 here, so run() performs the startup sequence instead of a platform
    // request.
    Thread mainThread = new Thread(this);
    // NORM_PRIORITY is 5, so this always gives priority 2, below normal.
    mainThread.setPriority(Math.min(2, Thread.NORM_PRIORITY));
    mainThread.start();
  }


  /**
   * Pauses the &quot;main app&quot;, the part of GoogleNav that
   * actually runs an interactive session.
   */
  public void pauseMainApp() {
    if (settings != null) {
      settings.pause();
    }
  }


  /**
   * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
   */
  public void destroyApp(boolean unconditional) {
    closeMain(true);
  }


  /** The display of this MIDlet. */
  public final Display getDisplay() {
    return Display.getDisplay(this);
  }


  /**
   * Forwards to the startup screen.
   */
  public final void startCanvas() {
    mainCanvas.start();
  }


  /**
   * Finishes the application.
   */
  public final void finishApp() {
    finishApp(true);
  }


  /**
   * Finish the application and exit from the phone
   */
  public final void exit() {
    exiting = true;
    finishApp(true);
  }


  /**
   * Retrieves the platform id for this device.
   *
   * @return  the platform id, or a generic one if none
   * was found. 
   */
  public final synchronized String getPlatformId() {

    // Computed once and cached; order is the PlatformID property, then microedition.platform, then
    // a generic id.
    if (platformId == null) {

      platformId = Platform.getInstance().getProperty("PlatformID");
      if (StringUtil.isEmpty(platformId)) {
        // if there was no property, try microedition.platform
        platformId = System.getProperty("microedition.platform");
      }

      if (StringUtil.isEmpty(platformId)) {
        // if that didn't work, use generic advanced
        platformId = "Generic-Advanced MIDP2";
      }

      // derive the id from the profile string
      if (platformId.equals("Sony_Ericsson-photomap")) {
        // The model is taken from the profile text between "SonyEricsson" and the first "/", e.g.
        // "SonyEricssonK750/x" gives "Sony_Ericsson-K750".
        platformId = System.getProperty("microedition.profile");

        String match = "SonyEricsson";
        int start = platformId.indexOf(match);
        int end = platformId.indexOf("/");

        if ((start > -1) && (end > -1)) {
          String id = platformId.substring(start + match.length(), end);
          platformId = "Sony_Ericsson-" + id;
        }
      }

    } // if platformId == null
    return platformId;
  }


  /**
   * Runs either the pending platform request action or the main
   * application startup.
   * - If ACTION_OPENURI: waits up to 3.5 seconds for the logging task
   *   to be written, then one more second, and opens the request.
   * - If ACTION_SHUTDOWN: waits up to 3.5 seconds for the logging task
   *   to be read and then finishes the application.
   */
  public void run() {
    // Nonzero only when this thread was started by startRequest or platformOpen, not by
    // startMainApp.
    if (pendingAction != 0) {
      int action = pendingAction;

      // Wait for the other end to consume the task before proceeding,
      // but only up to a timeout, then the request is granted
      // anyway
      synchronized (runLock) {
        if ((action == ACTION_OPENURI && !pendingTask.written)
            || (action == ACTION_SHUTDOWN && !pendingTask.read)) {
          try {
            // A notify on runLock ends the wait early; otherwise the request proceeds after at
            // most 3.5 s.
            runLock.wait(3500);
          } catch (InterruptedException e) {
            // will never happen...
          }
        }
      }

      if (action == ACTION_OPENURI) {
        try {
          // An open request always waits one more second after the task wait before opening.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // will never happen
        }

        platformOpen(pendingUrl);
        pendingUrl = null;
      } else {
        finishApp(true);
      }
      return;
    }

    try {
      startCanvas();

      // get the set of tags describing this phone/platform
      Platform phone = Platform.getInstance();
      String platformTags = phone.getProperty("HelpTags");
      // With no HelpTags, every appended tag starts with a comma, e.g. ",TOUCHSCREEN".
      if (platformTags == null) {
        platformTags = "";
      }
      if (!CellRecord.isNotJapanese()) {
        platformTags = platformTags + ",NO_DRIVING_DIRECTIONS";
      }
      if (!CellRecord.isNotCarrier()) {
        platformTags = platformTags + ",NO_SATELLITE";
      }
      if (Platform.isTouchMode()) {
        platformTags = platformTags + ",TOUCHSCREEN";
      }
      // Leading tag: "TRAFFIC,MAPS" drops 7 chars to ",MAPS"; otherwise ",TRAFFIC" (8 chars) is
      // cut, so "A,TRAFFIC,B" becomes "A,B".
      if (!CellRecord.isEnglishLocale()) {
        // remove the TRAFFIC tag
        if (!platformTags.startsWith("TRAFFIC")) {
          int trafficIndex = platformTags.indexOf(",TRAFFIC");
          if (trafficIndex >= 0) {
            platformTags = platformTags.substring(0, trafficIndex)
                + platformTags.substring(trafficIndex + 8);
          }
        } else {
          platformTags = platformTags.substring(7);
        }
      }

      startCanvas();

      AppState state = AppState.create(CellRecord.getCurrentInstance()
          .getServerAddress(), getPlatformId(), phone.getDeviceName(), Platform
          .getLocale());
      CellRecord remoteStrings = new CellRecord(this, Platform.getLocale());
      state.remoteStrings = remoteStrings;
      state.initialize();

      // If running in China, add that to the init request
      if (Platform.isChina()) {
        state.addParameter("cn", "true");
      }

      state.addParameter("gzip", "true");
      if (Platform.isTouchMode()) {
        state.addParameter("touchscreen", "true");
      }

      // Must be decided before setStrings; it also selects whether "guif" or "guis" is logged
      // below.
      needRemoteStrings = remoteStrings.needsRemoteStrings();
      phone.setStrings(remoteStrings.loadRemoteStrings(needRemoteStrings));

      state.finishInit();
      Logger.createTask(false, null);
      Logger.log((short) 11);
      CellRecord appInfo = CellRecord.getCurrentInstance();

      // create a job for retrieving cell ids
      SourceProvider locationProvider = null;

      // Only these four platform id prefixes get a provider; any other device, or location
      // disabled, passes null to setProvider.
      if (HelpScreen.isLocationEnabled()) {
        if (getPlatformId().startsWith("Sony_Ericsson")) {
          locationProvider = new Platform(
              false, false, 
              false, false,
              false, false);
        } else if (getPlatformId().startsWith("Motorola")) {
          locationProvider = new Controller(false, false);
        } else if (getPlatformId().startsWith("Samsung")) {
          locationProvider = new DateTimeForm();
        } else if (getPlatformId().startsWith("LG")) {
          locationProvider = new SessionCore();
        }
      }
      CellInfo.setProvider(locationProvider);

      boolean doesLocationTrigger = HelpScreen.isLocationEnabled();
      session = new SessionCore(doesLocationTrigger,
          appInfo.getLocationProviderAddress());

      session.start();
      EdgeNode.fromSession(session);

      AppState map = new AppState(-1, -1,
          4194304, CellRecord
          .getTileCacheSize(), CellRecord.getTileCacheLimit(), 400);
      startCanvas();

      // create the Canvas & Controller
      canvas = new Config(this);
      CanvasPainter panel = new CompactStyleItem(canvas
          .getHeight());
      ((Platform) Platform.getInstance()).canvasPlatform = 
        new Platform(panel);

      if (appInfo.isCarrierDevice()) {
        appInfo.getBitmap();
      }

      // Set the font
      int styleNum = SettingsStore.getFontSize();
      CharUtil.setDefault(
          new CharUtil(0, 0, styleNum + 1));
      startCanvas();
      panel.glyphSheet = CharUtil.getDefault().sheet;

      // initialize the settings store
      settings = new SettingsStore(this, map,
          session, canvas, platformTags, new AppState(), new Alignment(false, false));
      // start the canvas running within the settings store
      canvas.attachView(settings);
      settings.initialize();
      startCanvas();

      map.setSettings(settings);
      BlockBox.setBorderColors(-1, 
          -4860423);
      settings.activate();

      // before we display, drop the startup screen
      mainCanvas = null;
      // Startup is done with the loading screen; from here the app canvas is the current display.
      Display.getDisplay(this).setCurrent(canvas);

      CellRecord launchUrl = new CellRecord(settings);
      if (needRemoteStrings) {
        Logger.log((short) 22, "guif", ""
            + (System.currentTimeMillis() - startTime));
      }

      // Polls every 200 ms; closeMain on another thread nulls settings, which ends the loop.
      while ((settings != null) && !settings
          .isReady()) {

        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          // will never happen
        }
      }

      if (settings != null) {
        if (!launchUrl.dirty) {
          settings.showIntro();
        }
        CellRecord.sendNavRequest(
            launchUrl.missedCount);

        // Exactly one timing log per successful start: "guif" above for remote strings, "guis"
        // here otherwise.
        if (!needRemoteStrings) {
          Logger.log((short) 22, "guis", ""
                  + (System.currentTimeMillis() - startTime));
        }
        CellRecord.getCurrentInstance()
            .checkVersionUpgrade();
      }
   } catch (RuntimeException e) {
      // mainCanvas is null once the app canvas is shown
      if (mainCanvas != null) {
        mainCanvas.showError(e);
      }
      Logger.logError("GNav", e);
      // clear the persistent store
      {
        FileStore store = Platform.getInstance().getFileStore();
        if (store != null) {
          store.deleteBlobsByPrefix("");
        }
      }
    }
  }


  private void closeMain(boolean fully) {
    // settings is nulled in finally, so a second call skips the first block even if close threw.
    synchronized (stateLock) {
      if (settings != null) {
        try {
          settings.close(!exiting);

          if (session != null) {
            session.stop();
          }
          
          AppState network = AppState.getInstance();
          if (network != null) {
            CellRecord stats = CellRecord.loadStats();
            stats.addUsage(
                network.usage);
            stats.addServerChanges(
                network.changedBaseServers);
          }

          FileStore recordStore = Platform.getInstance().getFileStore();
          // Exiting wipes and flushes the store; otherwise stats are saved before the flush.
          if (exiting) {
            recordStore.deleteBlobsByPrefix("");
            recordStore.clearRecords();
            recordStore.flush();
          } else {
            // Save the stats
            CellRecord.saveStats();
            recordStore.flush();
          }
        } finally {
          session = null;
          settings = null;
        }
      }

      // fully false keeps the AppState instance alive; the shutdown thread later calls
      // finishApp(true) to release it.
      if (AppState.getInstance() != null && fully) {
        AppState.getInstance().shutdown();
        AppState.clearInstance();
      }
    }
  }


  /**
   * Asks the device to open the given url or phone number in a
   * local application. If the request is accepted, the application
   * is finished.
   */
  private void platformOpen(String action) {
    try {
      boolean mustExit;
      // In MIDP a true result means the MIDlet must exit before the request is carried out.
      mustExit = platformRequest(action);
      if (mustExit) {
        // With a logging task pending, the app only partly closes now; a second thread waits up to
        // 3.5 s for the task to be read, then finishes fully.
        if (pendingTask != null) {
          // The main thread will wait until we are ready to shutdown
          pendingAction = ACTION_SHUTDOWN;
          new Thread(this).start();
          finishApp(false);
        } else {
          finishApp(true);
        }
      } else {
        // Request refused: the task is dropped and the app keeps running.
        pendingTask = null;
      }
    } catch (Exception e) { // javax.microedition.io.ConnectionNotFoundException
      // A failed request is only logged; the app keeps running.
      Logger.logError("Platform Request", e);
    }
  }


  /**
   * Opens the given url or phone number right away.
   */
  public final void openUrl(String url) {
    platformOpen(url);
  }


  /**
   * Asks the device to open the given url or phone number in a local
   * application. If logging is activated, then a log record is written
   * for the request and the launch happens from a separate thread.
   */
  public final void startRequest(String action) {
    boolean logIt = false;

    if (action.startsWith("tel:")) {
      // Requires settings to be non-null; only "tel:" and "http" actions can be logged, everything
      // else opens directly.
      logIt = settings.isLogged((short) 30);
    } else if (action.startsWith("http")) {
      logIt = settings.isLogged((short) 32);
    }

    // If not instrumented, just call open
    if (!logIt) {
      platformOpen(action);
      return;
    }

    // Otherwise, write the logging record, start the shutdown thread
    // and relinquish control.
    pendingTask = Logger.createTask(true, runLock);
    pendingAction = ACTION_OPENURI;
    pendingUrl = action;
    new Thread(this).start();
  }

}

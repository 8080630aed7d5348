/*
 * Desktop signing helper started with a URI that must begin with "signa:". main configures
 * logging, takes the URI from a single argument (or, on Unix, waits for UriHandler), builds a
 * TspClient from it and builds the SigningDialog on the Swing event thread. It then loads an
 * optional PKCS12 test key store and either reports that no key source exists or shows the dialog.
 * When the user signs, onSign starts a SigningWorker, which submits the certificate, signs each
 * returned digest in the background and submits the signatures; onCancel cancels through the same
 * client. main fills config, panel and dialog before any listener callback can use them, and main
 * always ends with System.exit.
 */
package lt.meltelix.signa.browser;

import app.cert.DigestInfoSignatureWrapper;
import app.cert.CardManager;
import app.cert.CertificateUtil;
import app.cert.DigestAlgorithm;
import app.cert.DigestValue;
import app.cert.KeyAlgorithm;
import app.cert.Log;
import app.cert.Messages;
import app.cert.MessageBox;
import app.cert.OsType;
import app.cert.Pkcs11Module;
import app.cert.ResourceString;
import app.cert.SignatureWrapper;
import app.cert.SigningPanel;
import app.cert.SigningDialog;
import app.cert.SmartCardKeyProvider;
import app.cert.StringUtils;
import app.cert.TspClient;
import app.UriHandler;
import app.cert.XmlSignatureMethod;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.LogManager;

import javax.smartcardio.ATR;
import javax.swing.ImageIcon;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class SscdSignerApp implements SigningPanel.SigningListener {

  private static final Log log = Log.forCallingClass();

  /**
   * Built from the launch URI in main; stays null if that constructor throws, which is why the
   * finally block in main checks it.
   */
  private TspClient config;
  private SigningDialog dialog;
  /**
   * Assigned inside the invokeLater task, so it can still be null in main's finally block if
   * building the UI failed.
   */
  private SigningPanel panel;

  /**
   * Delegates to CertificateUtil.isQualified with no further filtering of its own.
   */
  @Override
  public final boolean accepts(X509Certificate signingCert) {
    return CertificateUtil.isQualified(signingCert);
  }

  @Override
  public final void onSign(X509Certificate signingCert, PrivateKey privateKey) {
    try {
      // The SigningWorker constructor submits the certificate synchronously, so an IOException
      // from the client reaches the catch below as a RuntimeException; the error is shown and the
      // dialog stays open.
      Provider provider = SmartCardKeyProvider.providerOf(signingCert);
      SigningWorker signingWorker =
          new SigningWorker(config, signingCert, privateKey, provider);
      // A progress bar appears only for batches: with one digest, count() is 1, progressBar is
      // null and the progress events are ignored.
      final JProgressBar progressBar = signingWorker.count() > 1 ? panel.progressBar : null;
      if (progressBar != null) {
        progressBar.setVisible(true);
      }
      // Progress values come from setProgress in doInBackground. On DONE, get() rethrows any
      // failure from doInBackground wrapped in an ExecutionException, and the dialog is hidden
      // whether or not signing succeeded.
      signingWorker.addPropertyChangeListener(
          event -> {
            if ("progress".equals(event.getPropertyName())) {
              if (progressBar != null) {
                progressBar.setValue((Integer) event.getNewValue());
              }
            } else if ("state".equals(event.getPropertyName())
                && SwingWorker.StateValue.DONE == event.getNewValue()) {
              panel.setBusy(false);
              try {
                signingWorker.get();
              } catch (Throwable th) {
                log.severeOf(th);
                panel.showError(th);
              }
              hideDialog();
            }
          });
      // Busy is set before execute, so the DONE handler's setBusy(false) always comes after it.
      panel.setBusy(true);
      signingWorker.execute();
    } catch (Throwable th) {
      log.severeOf(th);
      panel.showError(th);
    }
  }

  @Override
  public final void onCancel() {
    try {
      // A null reason is passed here. The finally block still closes the dialog when cancel
      // throws.
      config.cancel(null);
    } catch (IOException e) {
      log.severeOf(e);
    } finally {
      hideDialog();
    }
  }

  /**
   * Returns null when no test key store file is configured, when TspClient.get fails, or when
   * loading fails; every error is only logged. The one-element array lets the lambda hand back its
   * result. A null testKeyStorePin causes an exception inside the callback, which is logged like
   * any other load failure.
   */
  private KeyStore loadKeyStore() {
    final KeyStore[] result = new KeyStore[1];
    final String file = config.testKeyStoreFile;
    if (file != null) {
      try {
        TspClient.get(
            file,
            stream -> {
              try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(stream, config.testKeyStorePin.toCharArray());
                result[0] = keyStore;
              } catch (Exception e) {
                log.severeWith(e, "Error loading {0}", file);
              }
            });
      } catch (IOException e) {
        log.severeOf(e);
      }
    }
    return result[0];
  }

  private void hideDialog() {
    // Also called from onSign's completion handler and from onCancel. dispose releases the
    // window's native resources after hiding it.
    dialog.setVisible(false);
    dialog.dispose();
  }

  /**
   * A file at ~/.signa/logging.properties takes priority; if it is absent or cannot be opened, the
   * bundled /logging.properties resource is used, and that may be null.
   */
  private static InputStream openLoggingConfig() {
    try {
      String userHome;
      File fileMaybe;
      if ((userHome = System.getProperty("user.home")) != null
          && (fileMaybe = new File(new File(userHome, ".signa"), "logging.properties")).exists()) {
        return new FileInputStream(fileMaybe);
      }
    } catch (IOException e) {
      log.severeOf(e);
    }
    return SscdSignerApp.class.getResourceAsStream("/logging.properties");
  }

  /**
   * Waits up to three seconds for UriHandler to deliver a URI. It returns null on timeout or
   * interruption. The finally block unregisters the listener, so URIs that arrive later are not
   * recorded.
   */
  private static String awaitLaunchUri() {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<String> uriHolder = new AtomicReference<>();
    try {
      UriHandler.setListener(
          uri -> {
            uriHolder.set(uri.toString());
            latch.countDown();
          });
      latch.await(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
    } finally {
      UriHandler.setListener(null);
    }
    return uriHolder.get();
  }

  public static void main(String[] args) {
    try {
      try {
        // try-with-resources accepts a null resource, so a missing configuration just leaves
        // logging at its defaults.
        try (InputStream input = openLoggingConfig()) {
          LogManager manager = LogManager.getLogManager();
          if (input != null) {
            manager.readConfiguration(input);
            String filePattern;
            if ((filePattern = manager.getProperty("java.util.logging.FileHandler.pattern"))
                != null) {
              // %h is expanded by hand so that the log directory can be created first; for
              // example, "%h/.signa/log.txt" leads to creating ~/.signa.
              filePattern = filePattern.replace("%h", System.getProperty("user.home"));
              new File(filePattern).getParentFile().mkdirs();
            }
          }
        }
      } catch (IOException ex) {
        log.severeOf(ex);
      }
      // taking uriLaunch as unique argument
      String uriLaunch = args.length == 1 ? args[0] : null;
      // On Unix, without a single argument, the URI is expected to arrive through UriHandler
      // instead.
      if (uriLaunch == null && OsType.isUnix()) {
        uriLaunch = awaitLaunchUri();
      }
      if (uriLaunch != null && uriLaunch.startsWith("signa:")) {
        SscdSignerApp app = new SscdSignerApp();
        // Strips the scheme prefix, so "signa:abc" becomes "abc" before TspClient parses it.
        uriLaunch = uriLaunch.substring("signa:".length());
        Package pkg = app.getClass().getPackage();
        log.info(
            "{0} by {1}, version {2} launched for {3}",
            pkg.getImplementationTitle(),
            pkg.getImplementationVendor(),
            pkg.getImplementationVersion(),
            uriLaunch);
        try {
          // Title and version come from the jar manifest, and Package returns null for them when
          // the code runs outside a packaged jar.
          app.config =
              new TspClient(
                  uriLaunch, pkg.getImplementationTitle(), pkg.getImplementationVersion());
          if (app.config.dialogLocale != null) {
            Messages.setDefaultLocale(app.config.dialogLocale);
          }
          Messages.injectResources(SscdSignerApp.class);
          // The UI is built asynchronously. The invokeAndWait tasks below are queued on the same
          // event thread after this task, so app.panel and app.dialog exist by the time those
          // tasks run.
          SwingUtilities.invokeLater(
              () -> {
                UIManager.put("swing.boldMetal", Boolean.FALSE);
                {
                  String title;
                  if ((title = app.config.dialogTitle) == null) {
                    title = app.config.forAuth ? Dialog.authTitle : Dialog.title;
                  }
                  app.panel = new SigningPanel(title, app.config.dialogMessage, false, app);
                }
                // In authentication mode, only the labels and tooltips that have a resource string
                // are replaced; the others keep SigningPanel's defaults.
                if (app.config.forAuth) {
                  String okLabel = Dialog.authOkLabel;
                  String okTip = Dialog.authOkTip;
                  if (okLabel != null) {
                    app.panel.signButton.setText(okLabel);
                  }
                  if (okTip != null) {
                    app.panel.signButton.setToolTipText(okTip);
                  }
                  String cancelTip = Dialog.authCancelTip;
                  if (cancelTip != null) {
                    app.panel.cancelButton.setToolTipText(cancelTip);
                  }
                }
                app.dialog = new SigningDialog(null, app.panel);
                {
                  int[] iconSizes = {16, 32, 48, 128};
                  List<Image> iconImages = new ArrayList<>(iconSizes.length);
                  // Icon sizes with no matching resource are skipped, so the list may be shorter
                  // than four or empty.
                  for (int iconSize : iconSizes) {
                    URL url =
                        SscdSignerApp.class.getResource("/icons/signa_window_" + iconSize + ".png");
                    if (url != null) {
                      iconImages.add(new ImageIcon(url).getImage());
                    }
                  }
                  app.dialog.setIconImages(iconImages);
                }
                app.dialog.setAlwaysOnTop(true);
                {
                  Dimension dialogSize = app.dialog.getSize();
                  Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                  // Centers the dialog; for example, a 1920x1080 screen and a 400x300 dialog give
                  // (760, 390).
                  int dialogX = (screenSize.width - dialogSize.width) / 2;
                  int dialogY = (screenSize.height - dialogSize.height) / 2;
                  app.dialog.setLocation(dialogX, dialogY);
                }
              });
          {
            CardManager cardManager = CardManager.getInstance();
            KeyStore store = app.loadKeyStore();
            // With no card modules and no test key store there is nothing to sign with. The user
            // is told so and the request is cancelled with UNREACHABLE_DEVICE.
            if (StringUtils.isEmpty(cardManager.modules) && store == null) {
              SwingUtilities.invokeAndWait(
                  () -> {
                    MessageBox.showInfoDialog(app.dialog, Dialog.noSecureKeyStoreFoundMsg);
                  });
              app.config.cancel(TspClient.FailureReason.UNREACHABLE_DEVICE);
            } else {
              SwingUtilities.invokeAndWait(
                  () -> {
                    SmartCardKeyProvider provider = app.panel.keyProvider;
                    // Card registry events go to the panel's key provider so that cards found
                    // later can show up in the dialog.
                    cardManager.registry.addListener(provider.eventListener);
                    if (store != null) {
                      // register every key entry of the loaded key store with the dialog
                      try {
                        String name = app.config.testKeyStoreName;
                        char[] pin = app.config.testKeyStorePin.toCharArray();
                        // Only key entries are offered, and every entry uses the same pin. Each
                        // one is wrapped with a KeyStoreKeyLoader for its alias. One try covers
                        // the whole loop, so a failure on one alias skips the remaining aliases.
                        for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); ) {
                          String alias = e.nextElement();
                          if (store.isKeyEntry(alias)) {
                            X509Certificate storedCertificate = (X509Certificate) store.getCertificate(alias);
                            SmartCardKeyProvider.DelegatingCertificate certificate =
                                new SmartCardKeyProvider.DelegatingCertificate(
                                    storedCertificate,
                                    provider
                                        .new KeyStoreKeyLoader(store, name, alias, pin));
                            provider.callbacks.certificateFound(store, certificate);
                          }
                        }
                      } catch (Exception e) {
                        log.severeOf(e);
                      }
                    }
                    app.dialog.setVisible(true);
                  });
            }
          }
          // If no signatures were sent once the dialog flow returns, the session is treated as
          // cancelled.
          if (!app.config.sent) {
            app.onCancel();
          }
        } catch (Throwable err) {
          log.severeOf(err);
        } finally {
          // Cleanup runs even after a failure. It detaches the key provider's listener and lets
          // the client abort a request that was never answered.
          if (app.config != null) {
            if (app.panel != null) {
              CardManager cardManager = CardManager.getInstance();
              cardManager.removeListener(app.panel.keyProvider.eventListener);
            }
            try {
              app.config.abortIfNotSent();
            } catch (IOException e) {
              log.severeOf(e);
            }
          }
        }
      } else {
        // A launch without a "signa:" URI only shows an explanatory message and then exits.
        Messages.injectResources(SscdSignerApp.class);
        SwingUtilities.invokeAndWait(
            () -> MessageBox.showInfo(null, Dialog.notLaunchedFromBrowserMsg, null));
      }
    } catch (Throwable err) {
      // Any uncaught failure exits with status 1, and normal completion exits with 0. An explicit
      // exit is needed because Swing threads would otherwise keep the JVM running.
      log.severeOf(err);
      System.exit(1);
    }
    System.exit(0);
  }

  /**
   * Resource strings, read only after Messages.injectResources has run. Some fields are
   * null-checked before use.
   */
  @ResourceString
  static class Dialog {
    static String title;
    static String authTitle;
    static String authOkLabel;
    static String authOkTip;
    static String authCancelTip;
    static String notLaunchedFromBrowserMsg;
    static String noSecureKeyStoreFoundMsg;
  }

  /**
   * The constructor runs on the caller's thread and fills signatureMethods and dataToSign through
   * submitCertificate. The two lists are parallel by index and are read in doInBackground.
   */
  static final class SigningWorker extends SwingWorker<Object, Object> {

    private TspClient config;
    private PrivateKey privateKey;
    private Provider provider;
    private List<XmlSignatureMethod> signatureMethods;
    private List<byte[]> dataToSign;

    SigningWorker(
        TspClient config, X509Certificate signingCert, PrivateKey privateKey, Provider provider) {
      this.config = config;
      this.privateKey = privateKey;
      this.provider = provider;
      signatureMethods = new ArrayList<>();
      dataToSign = new ArrayList<>();
      try {
        Pkcs11Module.Session session = SmartCardKeyProvider.cardOf(signingCert);
        // No card session is found for keys from the test key store, and then no ATR is sent.
        ATR atr = session != null
                ? CardManager.getAtr(session.token)
                : null;
        config.submitCertificate(signingCert, atr, signatureMethods, dataToSign);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    final int count() {
      return dataToSign.size();
    }

    @Override
    protected final Object doInBackground()
        throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
      // With zero digests the loop never runs and an empty list is submitted. setProgress is never
      // called, so there is no division by zero.
      int n = count();
      List<byte[]> signedDataSet = new ArrayList<>(n);
      KeyAlgorithm algorithm = KeyAlgorithm.getByName(privateKey.getAlgorithm());
      // The inputs are already digests, hence JCA "NONEwith" names; EC gives "NONEwithECDSA" and
      // RSA gives "NONEwithRSA". Only RSA goes through DigestInfoSignatureWrapper, because
      // NONEwithRSA signs its input exactly as given.
      String signatureAlgorithm =
          "NONEwith" + (algorithm == KeyAlgorithm.EC ? "ECDSA" : algorithm.name());
      SignatureWrapper signer =
          algorithm == KeyAlgorithm.RSA
              ? new DigestInfoSignatureWrapper(signatureAlgorithm, provider)
              : new SignatureWrapper(signatureAlgorithm, provider);
      for (int i = 0; i < n; ++i) {
        XmlSignatureMethod signatureMethod = signatureMethods.get(i);
        DigestAlgorithm digestAlgorithm = signatureMethod.digest;
        // Re-initialised for each digest so that no state from the previous signature carries
        // over.
        signer.initSign(privateKey);
        byte[] dataDigest = dataToSign.get(i);
        signer.update(new DigestValue(digestAlgorithm, dataDigest));
        signedDataSet.add(signer.sign());
        // Integer percentage of the work done; for n = 3 the reported values are 33, 66 and 100.
        setProgress((100 * (i + 1)) / n);
      }
      // Signatures are submitted together only after all of them succeed; any exception skips
      // submission and reaches the DONE handler through get().
      config.submitSignatures(signedDataSet);
      return null;
    }
  }
}

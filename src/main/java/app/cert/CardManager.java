package app.cert;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Maintains a singleton daemon thread which monitors the system card terminals and communicates card changes to
 * registered listeners. The thread is created lazily.
 */
public class CardManager {
   private static final Log logger = Log.forCallingClass();

   private static final ThreadFactory daemonFactory = new ThreadFactories.NamedThreadFactory("PKCS#11 Card Daemon", true);

   private Thread monitorThread;

   public final List<Pkcs11Module> modules;

   private volatile Map<String, CardHandle> cardsByName = Collections.emptyMap();

   public final ListenerRegistry registry = new ListenerRegistry();

   private static CardManager instance;

   // This static initializer always runs before the card manager is created
   static {
      // Resolve the PC/SC library and set the resolved path as system property
      if (OsType.isLinux()) {
         // The set keeps insertion order and drops duplicates. The distribution directories are
         // searched before OsType's paths, and the first match wins.
         Set<String> smartCardLibDirs = new LinkedHashSet<>();
         if (OsType.is64Bit()) {
            smartCardLibDirs.add("/usr/lib/x86_64-linux-gnu");
            smartCardLibDirs.add("/lib/x86_64-linux-gnu");
            smartCardLibDirs.add("/usr/lib64");
            smartCardLibDirs.add("/lib64");
         } else {
            smartCardLibDirs.add("/usr/lib/i386-linux-gnu");
            smartCardLibDirs.add("/lib/i386-linux-gnu");
            smartCardLibDirs.add("/usr/lib");
            smartCardLibDirs.add("/lib");
         }

         smartCardLibDirs.addAll(OsType.getLibraryPaths());

         File pkcsLibFile = null;
         for (String dir : smartCardLibDirs) {
            File testFile = new File(dir, "libpcsclite.so.1");
            if (testFile.isFile()) {
               pkcsLibFile = testFile;
               break;
            }
         }

         if (pkcsLibFile != null) {
            // This property has to be set before the first TerminalFactory access, which the
            // static initializer ensures.
            System.setProperty("sun.security.smartcardio.library", pkcsLibFile.getPath());
            logger.info("Using PC/SC library {0}", pkcsLibFile.getPath());
         } else {
            logger.warning("PC/SC library not found");
         }
      }
   }

   private CardManager() {
      TerminalFactory terminalFactory = TerminalFactory.getDefault();

      // Without a PC/SC provider, modules stays null and no thread or shutdown hook is created,
      // yet getInstance still returns this manager.
      if (terminalFactory.getType().equals("None")) {
         logger.severe("Card terminals are not supported on this platform");
         modules = null;
         return;
      }

      // @formatter:off
      List<Pkcs11Module> discoveredModules = new ArrayList<>();
      Pkcs11LibraryLocator.getInstance().locateModules(discoveredModules::add);
      modules = Collections.unmodifiableList(discoveredModules);
      // Without PKCS#11 modules there is nothing to monitor, so no thread or hook is started.
      if (modules.isEmpty()) { return; }
      // @formatter:on

      CardTerminals terminals = terminalFactory.terminals();

      Runnable task = () -> {
         try {
            // Thread.interrupted clears the flag. An interrupt from the shutdown hook also ends
            // the loop through the InterruptedException thrown by sleep or waitForChange.
            while (!Thread.interrupted()) {
               try {
                  if (noTerminals(terminals)) {
                     Thread.sleep(3000L); // Do a lightweight poll until a card terminal is available
                     continue;
                  }

                  try {
                     List<CardTerminal> cardTerminalList = terminals.list();
                     // A fresh map is built every round and then published read-only through the
                     // volatile field, so readers never see it half-filled.
                     Map<String, CardHandle> currentCardsByName = new HashMap<>(cardTerminalList.size());

                     // Search for newly inserted cards
                     for (CardTerminal terminal : cardTerminalList) {
                        if (terminal.isCardPresent()) {
                           // A card already seen in this terminal keeps its handle, so listeners
                           // are told of each insertion only once.
                           CardHandle newCard = cardsByName.get(terminal.getName());
                           if (newCard == null) {
                              try {
                                 newCard = new CardHandle(terminal);
                                 // @formatter:off
                                 logger.info("Card (ATR={0}) detected in {1}",
                                             formatAtr(newCard.atr), terminal.getName());
                                 // @formatter:on
                                 registry.addCard(newCard);
                              } catch (CardException e) {
                                 logger.severeOf(e);
                              }
                           }

                           // newCard is null only when reading the ATR failed. The terminal is
                           // then left out of the map, so the next round tries again.
                           if (newCard != null) {
                              currentCardsByName.put(terminal.getName(), newCard);
                           }
                        }
                     }

                     // Search for removed cards
                     for (Map.Entry<String, CardHandle> pair : cardsByName.entrySet()) {
                        String terminalName = pair.getKey();
                        CardHandle removedCard = pair.getValue();
                        if (!currentCardsByName.containsKey(terminalName)) {
                           // @formatter:off
                           logger.info("Card (ATR={0}) removed from {1}",
                                       formatAtr(removedCard.atr), terminalName);
                           // @formatter:on
                           registry.removeCard(removedCard);
                           // Shutdown comes only after removeCard, because removeCard queues the
                           // detach tasks on this executor. A shutdown executor rejects new tasks
                           // but still runs the ones already queued.
                           removedCard.executor.shutdown();
                        }
                     }

                     // cardsByName is still the previous immutable map (no lock necessary)
                     cardsByName = Collections.unmodifiableMap(currentCardsByName);

                     // Wait for a terminal change (but not longer than 3 seconds)
                     terminals.waitForChange(3000L);
                  } catch (Exception e) {
                     logger.severeOf(e);
                     Thread.sleep(3000L); // Cool down a while
                  }
               } catch (InterruptedException e) {
                  break;
               }
            }
         } finally {
            // Locking CardManager.class matches the static synchronized getInstance. Clearing the
            // instance lets the next getInstance call build a new manager and monitor thread.
            synchronized (CardManager.class) {
               instance = null;
               registry.clear();
            }
            logger.info(Thread.currentThread().getName() + " is stopping");
         }
      };

      Thread daemon = new Thread(task, "PKCS#11 Card Manager Daemon");
      daemon.setDaemon(true); // Let JVM terminate despite a running daemon
      daemon.setPriority(Thread.NORM_PRIORITY);
      daemon.start();
      // The shutdown hook reads this field, and it is set before the hook is registered.
      monitorThread = daemon;

      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
         monitorThread.interrupt();

         // Finalize the PKCS#11 modules
         for (Pkcs11Module module : modules) {
            logger.info("Closing PKCS#11 library {0}", module.canonicalPath);
            // Each module is finalized in its own try, so one failure does not keep the others
            // open.
            try {
               module.pkcs11.C_Finalize(null);
            } catch (PKCS11Exception e) {
               module.logError(e);
            }
         }
      }));
   }

   /**
    * @return a card manager singleton to obtain PKCS #11 tokens from.
    */
   public static synchronized CardManager getInstance() {
      if (instance == null) {
         instance = new CardManager();
      }
      return instance;
   }

   public static ATR getAtr(Pkcs11Module.Token token) {
      return token.atr;
   }

   private static ATR readAtr(CardTerminal cardTerminal) throws CardException {
      // "*" accepts any protocol the card offers.
      Card card = cardTerminal.connect("*");
      try {
         return card.getATR();
      } finally {
         // Disconnect without resetting the card
         card.disconnect(false);
      }
   }

   private static boolean noTerminals(CardTerminals terminals) {
      try {
         return terminals.list().isEmpty();
      } catch (CardException e) {
         // A failing terminal list counts as no terminals, which keeps the loop in the cheap 3 s
         // poll.
         return true;
      }
   }

   @FunctionalInterface interface TokenConsumer {
      void accept(Pkcs11Module.Token token);
   }

   /**
    * Encapsulates a reader connection and information about the attached card.
    */
   final class CardHandle {
      /**
       * Identifies the card.
       */
      /* package */ final ATR atr;

      /**
       * Serializes access to the token list.
       */
      /* package */ final ExecutorService executor;

      private volatile List<Pkcs11Module.Token> tokens;

      /**
       * Reads the ATR of the card and looks up its PKCS #11 tokens asynchronously.
       *
       * @throws CardException if the ATR read fails.
       */
      /* package */ CardHandle(CardTerminal cardTerminal) throws CardException {
         atr = readAtr(cardTerminal);
         executor = Executors.newSingleThreadExecutor(daemonFactory);
         // The token lookup runs as the first task on the card's single-thread executor, so every
         // later dispatch task sees its result.
         executor.submit(() -> {
            try {
               String terminalName = cardTerminal.getName().trim();

               // The first module that provides tokens for the card is used
               List<Pkcs11Module.Token> tokenList = null;
               // Modules are tried in discovery order. A null or empty token list moves on to the
               // next module.
               for (Pkcs11Module module : modules) {
                  List<Pkcs11Module.Token> foundTokens = module.getTokens(terminalName, atr);
                  if (foundTokens != null) {
                     for (Pkcs11Module.Token token : foundTokens) {
                        Pkcs11Module.Slot slot = token.slot;
                        logger.info("Using {0} in {1} via {2}",
                                    MessageFormat.format("{0} {1}, SN: {2}", token.manufacturerId, token.model,
                                                         token.serialNumber),
                                    slot.description, module.fileName);
                     }
                     if (!foundTokens.isEmpty()) {
                        tokenList = foundTokens;
                        break;
                     }
                  }
               }

               if (tokenList == null) {
                  logger.info("No suitable module for card (ATR={0}) in {1}", formatAtr(atr), terminalName);
               }

               tokens = tokenList; // may be null
            } catch (Throwable t) {
               // Throwable is caught so the executor thread keeps running. tokens then stays null
               // and dispatched actions are skipped.
               logger.severeOf(t);
            }

            // If the card was removed while the lookup ran, tokens is cleared, so the detach tasks
            // queued behind this one find no tokens to act on.
            if (executor.isShutdown()) {
               tokens = null;
            }
         });
      }

      /**
       * Invokes a given action asynchronously on each PKCS #11 token attached to this card.
       */
      /* package */ final void dispatch(TokenConsumer action) {
         executor.submit(() -> {
            if (tokens != null) {
               for (Pkcs11Module.Token token : tokens) {
                  // One failing token does not stop the action from running on the rest.
                  try {
                     action.accept(token);
                  } catch (Throwable t) {
                     // Continue with the next token
                     logger.severeOf(t);
                  }
               }
            }
         });
      }
   }

   public static final class ListenerRegistry {
      private List<CardHandle> cards = new ArrayList<>();

      private List<SessionManager> listeners = new ArrayList<>();

      private ListenerRegistry() {}

      /* package */ synchronized void addCard(CardHandle h) {
         // Listeners are notified while the lock is held, so addListener cannot run between the
         // notification and the card being stored.
         for (SessionManager listener : listeners) {
            listener.attachCard(h);
         }
         cards.add(h);
      }

      /* package */ synchronized void removeCard(CardHandle h) {
         for (SessionManager listener : listeners) {
            listener.detachCard(h);
         }
         cards.remove(h);
      }

      /**
       * Registers a card listener and creates PKCS #11 sessions for any card and token that is currently present.
       */
      public synchronized void addListener(SmartCardListener listener) {
         // A listener that is already registered, checked by identity, is ignored.
         for (SessionManager sh : listeners) {
            if (sh.listener == listener) {
               return;
            }
         }

         SessionManager sessions = new SessionManager(listener);

         // Present cards are attached before the listener joins the list. Because both steps run
         // under the registry lock, each card reaches the listener exactly once.
         for (CardHandle card : cards) {
            sessions.attachCard(card);
         }

         // Card changes received afterwards will be notified
         listeners.add(sessions);
      }

      /* package */ synchronized void removeListener(SmartCardListener listener) {
         Iterator<SessionManager> it = listeners.iterator();
         while (it.hasNext()) {
            SessionManager sessions = it.next();
            if (sessions.listener == listener) {
               sessions.closeAll();
               it.remove(); // Do not notify on removed cards anymore
               return;
            }
         }
      }

      /* package */ synchronized void clear() {
         for (SessionManager sh : listeners) {
            try {
               sh.closeAll();
            } catch (Throwable t) {
               logger.severeOf(t);
            }
         }

         listeners.clear();
         cards.clear();
      }
   }

   /**
    * Reacts to card change events, creates sessions automatically and deletes them on removal of a card.
    */
   /* package */ static final class SessionManager {
      /* package */ SmartCardListener listener;

      /**
       * Open session per token, {@code null} while no session has been opened yet.
       */
      private Map<Pkcs11Module.Token, Pkcs11Module.Session> sessions;

      /* package */ SessionManager(SmartCardListener listener) {
         sessions = new HashMap<>();
         this.listener = listener;
      }

      final void attachCard(CardHandle card) {
         card.dispatch(token -> {
            Pkcs11Module.Session session;
            synchronized (sessions) {
               if (!sessions.containsKey(token)) {
                  // The null placeholder makes slotAdded fire once per token, even when the same
                  // card is attached again.
                  sessions.put(token, null); // Placeholder until a session is opened
                  listener.slotAdded(token);
                  session = null;
               } else {
                  session = sessions.get(token);
               }
            }

            // The session is opened outside the lock, so slow token I/O does not block detach or
            // closeAll.
            if (session == null) {
               session = token.openSession(listener);
            }

            synchronized (sessions) {
               Pkcs11Module.Session old;
               // The token was attached while its session was being opened, so the new session is
               // stored and any earlier session is closed.
               if (sessions.containsKey(token) && (old = sessions.put(token, session)) != null) {
                  logger.warning("Replacing old session {0} with {1}", old, session);
                  old.close();
               } else if (!sessions.containsKey(token) && session != null) {
                  session.close(); // The token was removed while its session was being opened
               }
            }
         });
      }

      final void detachCard(CardHandle card) {
         card.dispatch(token -> {
            try {
               Pkcs11Module.Session session;
               synchronized (sessions) {
                  session = sessions.remove(token);
               }

               if (session != null) {
                  session.close();
               }
            } finally {
               // The finally block makes sure slotRemoved is sent even when closing the session
               // throws.
               listener.slotRemoved(token);
            }
         });
      }

      /**
       * Closes any open session and sends notifications.
       */
      final void closeAll() {
         // listener is null once closeAll has run, so a second call does nothing.
         if (listener != null) {
            synchronized (sessions) {
               Iterator<Map.Entry<Pkcs11Module.Token, Pkcs11Module.Session>> it;
               for (it = sessions.entrySet().iterator(); it.hasNext(); ) {
                  Map.Entry<Pkcs11Module.Token, Pkcs11Module.Session> pair = it.next();
                  Pkcs11Module.Token token = pair.getKey();
                  // The session may not have been opened yet
                  Pkcs11Module.Session session = pair.getValue();
                  if (session != null) {
                     session.close();
                  }
                  // The entry is removed before the notification, so a session that was closed can
                  // never be reached through the map again.
                  it.remove();
                  listener.slotRemoved(token);
               }
               listener = null; // Marks this manager as closed
            }
         }
      }
   }

   private static String formatAtr(ATR atr) {
      byte[] bytes = atr.getBytes();
      return StringUtils.formatHex(bytes, true, -1, null, -1, null);
   }

   public final void removeListener(SmartCardListener listener) {
      registry.removeListener(listener);
   }
}

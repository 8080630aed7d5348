/*
 * STAND-IN for a PC/SC smart card reader: a javax.smartcardio TerminalFactory provider with one
 * terminal, for trying Signa's card path on a machine without a reader. It is not a reader driver.
 * The terminal is named by the system property signa.stub.terminal (the SoftHSM2 token's slot
 * description, so that Signa's PKCS#11 lookup finds the token); a card is present while the file
 * named by signa.stub.cardFile exists. The card answers a fixed ATR and disconnect; it carries no
 * APDUs, since Signa reaches the card's keys through PKCS#11.
 *
 * Installed by a security.provider.N line (make-token.sh writes it) and selected with
 * -Djavax.smartcardio.TerminalFactory.DefaultType=SignaStub.
 */
import java.io.File;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StubTerminalProvider extends Provider {
    static final ATR ATR = new ATR(new byte[] {0x3B, 0x02, 0x14, 0x50});

    public StubTerminalProvider() {
        super("SignaStubTerminals", "1.0", "Stand-in card reader for Signa");
        put("TerminalFactory.SignaStub", Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static final class Terminals extends CardTerminals {
        private final Terminal terminal = new Terminal();
        private boolean present = terminal.isCardPresent();

        @Override
        public List<CardTerminal> list(State state) {
            if (state == State.CARD_PRESENT && !terminal.isCardPresent() || state == State.CARD_ABSENT && terminal.isCardPresent())
                return Collections.emptyList();
            return Collections.singletonList(terminal);
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            long end = System.currentTimeMillis() + (timeout == 0 ? Long.MAX_VALUE / 2 : timeout);
            try {
                while (System.currentTimeMillis() < end) {
                    if (terminal.isCardPresent() != present) {
                        present = !present;
                        return true;
                    }
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                throw new CardException(e);
            }
            return false;
        }
    }

    static final class Terminal extends CardTerminal {
        private final String name = System.getProperty("signa.stub.terminal", "Signa stub reader");
        private final File cardFile = new File(System.getProperty("signa.stub.cardFile", "target/stubs/card-present"));

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent())
                throw new CardException("No card present in " + name);
            return new StubCard();
        }

        @Override
        public boolean isCardPresent() {
            return cardFile.exists();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    static final class StubCard extends Card {
        @Override
        public ATR getATR() {
            return ATR;
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public void disconnect(boolean reset) {
        }

        @Override
        public CardChannel getBasicChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }
    }
}

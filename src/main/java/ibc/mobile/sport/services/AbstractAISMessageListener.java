package ibc.mobile.sport.services;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.parser.AISMessageFactory;
import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.sentence.AISSentence;
import net.sf.marineapi.nmea.sentence.Sentence;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of the AIS managers, in place of marineapi's listener of the same name: it joins the
 * fragments of each AIS message and hands the message to onAISMessage with its sentence id
 * ("VDM"/"VDO"), which marineapi 0.12.0 does not pass on. A manager that is also a DataListener
 * gets every sentence as its raw line in dataRead, as the raw log expects (the stock reader calls
 * dataRead only for lines that are not NMEA sentences).
 */
public abstract class AbstractAISMessageListener<T extends AISMessage> implements SentenceListener {

    private final Queue<AISSentence> queue = new LinkedList<>();
    private final AISMessageFactory factory = AISMessageFactory.getInstance();

    public abstract void onMessage(T msg);

    public void onAISMessage(String sentenceId, AISMessage msg) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sentenceRead(SentenceEvent event) {
        Sentence sentence = event.getSentence();
        if (this instanceof DataListener) {
            ((DataListener) this).dataRead(sentence.toSentence());
        }
        if (!(sentence instanceof AISSentence)) return;

        AISSentence ais = (AISSentence) sentence;
        if (ais.isFirstFragment()) queue.clear();
        queue.add(ais);
        if (ais.isLastFragment()) {
            try {
                AISMessage msg = factory.create(queue.toArray(new AISSentence[0]));
                onMessage((T) msg);
                onAISMessage(ais.getSentenceId(), msg);
            } catch (IllegalArgumentException e) {
                // Mensaje incompleto o tipo no soportado: se descarta
            }
        }
    }

    @Override
    public void readingPaused() {
    }

    @Override
    public void readingStarted() {
    }

    @Override
    public void readingStopped() {
    }
}

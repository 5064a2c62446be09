/*
 * Records one answered question: the questionnaire, section and question ids that identify it, the
 * ids of the chosen answers, and an optional note. Two instances are equal when all three ids
 * match, whatever their answers or note. toXml writes a "domanda" element with a dotted id and one
 * "risposta" child per chosen answer, so the answer list must hold only Integer values.
 */
package com.raltetix.xweb.questionario;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomandaCompilata {

    private int domandaId_;
    
    private int sezioneId_;
    
    private int questionarioId_;
    
    /**
     * A raw list; toXml casts each element to Integer, so any other element type fails there with
     * a ClassCastException.
     */
    private List risposte_;
    
    private String note_;
    
    public DomandaCompilata(int questionarioId, int sezioneId, int domandaId) {
        super();
        questionarioId_ = questionarioId;
        sezioneId_ = sezioneId;
        domandaId_ = domandaId;
        // Starts with an empty list, so toXml works without a prior setRisposte and writes no
        // answer children.
        risposte_ = new LinkedList();
    }

    
    
    public String getNote() {
        return note_;
    }

    public void setNote(String note) {
        note_ = note;
    }

    public List getRisposte() {
        return risposte_;
    }

    public void setRisposte(List risposte) {
        risposte_ = risposte;
    }
    
    /**
     * Compares only the three ids; answers and note play no part. Non-DomandaCompilata arguments
     * fall back to identity and so give false.
     */
    public boolean equals(Object obj) {
        if(obj instanceof DomandaCompilata) {
            DomandaCompilata domanda = (DomandaCompilata) obj;
            if ((questionarioId_ == domanda.questionarioId_) && 
                    (sezioneId_ == domanda.sezioneId_) &&
                    (domandaId_ == domanda.domandaId_)) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.equals(obj);
        }
    }
    
    public void toXml(Element parentElement) {
        Document doc = parentElement.getOwnerDocument();
        
        Element domandaEl = doc.createElement("domanda");
        // The id joins the three ids with dots, questionnaire first: questionnaire 3, section 1,
        // question 2 gives "3.1.2".
        domandaEl.setAttribute("id", new StringBuilder(String.valueOf(questionarioId_)).append(".").append(sezioneId_).append(".").append(domandaId_).toString());
        
        // Answer children are written in list order, each with the answer id as its id attribute.
        Iterator i = risposte_.iterator();
        while (i.hasNext()) {
            Integer rispostaId = (Integer) i.next();
            Element rispostaEl = doc.createElement("risposta");
            rispostaEl.setAttribute("id", rispostaId.toString());
            domandaEl.appendChild(rispostaEl);
        }
        // The note attribute is written only when a note is set.
        if (note_ != null) {
            domandaEl.setAttribute("note", note_);
        }
        parentElement.appendChild(domandaEl);
    }

    /**
     * @return Returns the id.
     */
    public int getDomandaId() {
        return domandaId_;
    }
    
    /**
     * @return Returns the id.
     */
    public int getQuestionarioId() {
        return questionarioId_;
    }
    
    /**
     * @return Returns the id.
     */
    public int getSezioneId() {
        return sezioneId_;
    }
}

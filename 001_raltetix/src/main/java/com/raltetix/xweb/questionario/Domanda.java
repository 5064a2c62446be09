/*
 * Models one question in a questionnaire section: its text, whether it takes free-text notes, the
 * prompt for those notes, an optional info link and the section that owns it. The constants name
 * the table and columns for stored questions; Questionario uses this table name and the
 * questionnaire-id column when it deletes a questionnaire's rows. toXml writes the question as a
 * "domanda" element whose id is its position in the owning section's question list, so the section
 * must be set and must already list this question.
 */
package com.raltetix.xweb.questionario;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Domanda {

    public static final String TABLE_NAME = "TB_QUESTIONARIO_DOMANDA";
    public static final String QUESTIONARIO_ID = "QUESTIONARIO_ID";
    public static final String SEZIONE_ID = "SEZIONE_ID";
    public static final String POSIZIONE = "POSIZIONE";
    public static final String TESTO = "TESTO";
    public static final String CON_NOTE = "CON_NOTE";
    public static final String TESTO_NOTE = "TESTO_NOTE";
    public static final String INFO_LINK = "INFO_LINK";
    
    private String testo_;
    /**
     * Notes are off unless the two-argument constructor or setConNote turns them on.
     */
    private boolean conNote_ = false;
    private Sezione sezione_;
    private String testoNote_;
    private String infoLink_;
    
    public Domanda() {}
    
    public Domanda(String testo) {
        testo_ = testo;
    }

    public Domanda(String testo, boolean conNote) {
        testo_ = testo;
        conNote_ = conNote;
    }
    
    public String getTesto() {
        return testo_;
    }

    public void setTesto(String testo) {
        testo_ = testo;
    }

    public boolean isConNote() {
        return conNote_;
    }

    public void setConNote(boolean conNote) {
        conNote_ = conNote;
    }
    
    void toXml(Element parentElement) {
        Document doc = parentElement.getOwnerDocument();
        
        Element domandaEl = doc.createElement("domanda");
        parentElement.appendChild(domandaEl);
        
        // indexOf relies on equals, which this class does not override, so the match is by
        // identity. The third question in the section gets id "2", and a question missing from the
        // list gets "-1". A null section throws here.
        String id = String.valueOf(sezione_.getDomande().indexOf(this));
        domandaEl.setAttribute("id", id);
        domandaEl.setAttribute("con-note", (isConNote() ? "true" : "false"));
        // The notes prompt is written only when notes are enabled, so a prompt set while conNote
        // is false is left out of the XML.
        if (isConNote() && getTestoNote() != null) {
            domandaEl.setAttribute("testo-note", getTestoNote());    
        }
        if (getInfoLink() !=null) {
        	domandaEl.setAttribute("info-link", getInfoLink());
        }
        
        // The question text becomes the element's text node; with null text the element is left
        // empty but keeps its attributes.
        if (getTesto() != null) {
            Node testoDomanda = doc.createTextNode(getTesto());
            domandaEl.appendChild(testoDomanda);    
        }
    }

    public String getTestoNote() {
        return testoNote_;
    }

    public void setTestoNote(String testoNote) {
        testoNote_ = testoNote;
    }

    public Sezione getSezione() {
        return sezione_;
    }

    public void setSezione(Sezione sezione) {
        sezione_ = sezione;
    }

	public String getInfoLink() {
		return infoLink_;
	}

	public void setInfoLink(String infoLink) {
		infoLink_ = infoLink;
	}

}

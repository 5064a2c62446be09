/*
 * Holds one answer option of a section, its text and optional icon URL. It names the columns of
 * its table and renders itself as a "risposta" XML element whose id is its place in the owning
 * section's list.
 */
package com.raltetix.xweb.questionario;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  The risposta database object.
 *  mappa la tabella 
 *  TB_QUESTIONARIO_RISPOSTE  
 */
public class Risposta {
    
    /**
     * nome della tabella
     */
    public final static String TABLE_NAME = "TB_QUESTIONARIO_RISPOSTE";
    
    /**
     * Colonne
     */
    public final static String QUESTIONARIO_ID = "QUESTIONARIO_ID";
    public final static String SEZIONE_ID      = "SEZIONE_ID";
    public final static String POSIZIONE       = "POSIZIONE";
    public final static String TESTO           = "TESTO";
    public final static String ICON_URL        = "ICON_URL";
    
    private String testo_;
    private String iconUrl_;
    /**
     * Back-reference set by Sezione.addRisposte and setRisposte; toXml reads it, so it must be set
     * before rendering.
     */
    private Sezione sezione_;

    /**
     * construttore di default
     */
    public Risposta() {
    }
    
    /**
     *  costruttore con testo
     */
    public Risposta(String testo) {
        testo_ = testo;
    }

    public String getTesto() {
        return testo_;
    }

    public void setTesto(String testo_) {
        this.testo_ = testo_;
    }

    public String getIconUrl() {
        return iconUrl_;
    }

    public void setIconUrl(String iconUrl_) {
        this.iconUrl_ = iconUrl_;
    }

    /**
     * Genera un nodo XML corrispondente a questo oggetto
     * @param parentElement L'elemento padre del nodo da creare
     */
    void toXml(Element parentElement) {
        Document doc = parentElement.getOwnerDocument();
        Element rispostaEl = doc.createElement("risposta");
        parentElement.appendChild(rispostaEl);
        
        // The id is this object's index in the section's list found with indexOf: "2" for the
        // third entry, or "-1" if the object is not in that list. The icon attribute and the text
        // node are written only when non-null.
        String id = String.valueOf(sezione_.getRisposte().indexOf(this));
        rispostaEl.setAttribute("id", id);
        if (getIconUrl() != null) {
            rispostaEl.setAttribute("icona", getIconUrl());
        }
        if (getTesto() != null) {
            rispostaEl.appendChild(doc.createTextNode(getTesto()));
        }
    }

    /**
     * @return sezione_
     */
    public Sezione getSezione() {
        return sezione_;
    }
    /**
     * @param sezione sezione_
     */
    public void setSezione(Sezione sezione) {
        sezione_ = sezione;
    }
}

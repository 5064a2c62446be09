/*
 * Models one section of a questionnaire: a title, a style, a multiple-answer flag, and ordered
 * lists of Domanda and Risposta objects that point back to it. A section stores no id of its own.
 * getPosition takes its index in the owning questionnaire's section list, and that index keys
 * every query, as POSITION in the section table and as SEZIONE_ID in the question and answer
 * tables. So setQuestionario and insertion into that list must come before load, save, delete or
 * toXml. load fills the object from three tables, save inserts into them, and toXml renders the
 * same data.
 */
package com.raltetix.xweb.questionario;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Sezione {
    
    private Logger logger_ = Logger.getLogger(Sezione.class);
    
    /**
     * Nome della tabella
     */
    public static  String TABLE_NAME        = "TB_QUESTIONARIO_SEZIONE";

    /**
     * colonne
     */
    public static  String QUESTIONARIO_ID   = "ID_QUESTIONARIO";
    public static  String TITOLO            = "TITOLO";
    public static  String STILE             = "STILE";
    /**
     * In this table POSIZIONE names the column POSITION and QUESTIONARIO_ID names ID_QUESTIONARIO,
     * so the Java names differ from the column text.
     */
    public static  String POSIZIONE         = "POSITION";
    public static  String RISPOSTA_MULTIPLA = "RISPOSTA_MULTIPLA";
    
    private Questionario questionario_;
    /**
     * Questions in display order. load appends them sorted by POSIZIONE, and save writes each
     * one's list index as POSIZIONE, so reordering the list changes the stored order.
     */
    private List domande_ = new ArrayList();
    /**
     * Answer options held at section level rather than per question, in order; each one's index
     * becomes its POSIZIONE on save and its id in the XML.
     */
    private List risposte_ = new ArrayList();
    private String titolo_;
    /**
     * Stored as 1 or 0 in RISPOSTA_MULTIPLA; load treats only 1 as true.
     */
    private boolean rispostaMultipla_ = false;
    private String stile_;
    
    public Questionario getQuestionario() {
        return questionario_;
    }

    public void setQuestionario(Questionario questionario_) {
        this.questionario_ = questionario_;
    }
    
    public List getDomande() {
        return domande_;
    }
    /**
     * Sets each element's back-reference, then adopts the caller's list itself, so later changes
     * the caller makes to it show here. value must not be null, and each element must be a Domanda
     * for the cast to pass.
     */
    public void setDomande(List value) {
        Iterator i = value.iterator();
        while (i.hasNext()) {
            Domanda domanda = (Domanda) i.next();
            domanda.setSezione(this);
        }
        domande_ = value;
    }
    public Domanda getDomande(int i) {
        return (Domanda)domande_.get(i);
    }
    public Iterator domandeIterator() {
        return domande_.iterator();
    }

    /**
     * Sets the back-reference before appending; load adds through here too, so loaded questions
     * point to this section.
     */
    public boolean addDomande(Domanda element) {
        element.setSezione(this);
        return domande_.add(element);
    }

    /**
     * The removed question's back-reference still points at this section afterwards.
     */
    public boolean removeDomande(Domanda element) {
        return domande_.remove(element);
    }

    public boolean isDomandeEmpty() {
        return domande_.isEmpty();
    }

    /**
     * Empties only the in-memory list; stored rows are not touched.
     */
    public void clearDomande() {
        domande_.clear();
    }

    public boolean containsDomande(Domanda element) {
        return domande_.contains(element);
    }

    public boolean containsAllDomande(Collection elements) {
        return domande_.containsAll(elements);
    }

    public int domandeSize() {
        return domande_.size();
    }

    public Domanda[] domandeToArray() {
        return (Domanda[]) domande_.toArray(new Domanda[domande_.size()]);
    }
    public List getRisposte() {
        return risposte_;
    }
    /**
     * Same contract as setDomande. Risposta.toXml depends on the back-references set here to
     * compute its id.
     */
    public void setRisposte(List value) {
        Iterator i = value.iterator();
        while (i.hasNext()) {
            Risposta risposta = (Risposta) i.next();
            risposta.setSezione(this);
        }
        risposte_ = value;
    }
    public Risposta getRisposte(int i) {
        return (Risposta)risposte_.get(i);
    }
    public Iterator risposteIterator() {
        return risposte_.iterator();
    }

    /**
     * Risposta.toXml needs the back-reference set here to find its index.
     */
    public boolean addRisposte(Risposta element) {
        element.setSezione(this);
        return risposte_.add(element);
    }

    public boolean removeRisposte(Risposta element) {
        return risposte_.remove(element);
    }

    public boolean isRisposteEmpty() {
        return risposte_.isEmpty();
    }

    public void clearRisposte() {
        risposte_.clear();
    }

    public boolean containsRisposte(Risposta element) {
        return risposte_.contains(element);
    }

    public boolean containsAllRisposte(Collection elements) {
        return risposte_.containsAll(elements);
    }

    public int risposteSize() {
        return risposte_.size();
    }

    public Risposta[] risposteToArray() {
        return (Risposta[]) risposte_.toArray(new Risposta[risposte_.size()]);
    }

    /**
     * @return titolo_
     */
    public String getTitolo() {
        return titolo_;
    }
    /**
     * @param titolo
     */
    public void setTitolo(String titolo) {
        titolo_ = titolo;
    }
    /**
     * @return rispostaMultipla_
     */
    public boolean isRispostaMultipla() {
        return rispostaMultipla_;
    }
    /**
     * @param rispostaMultipla
     */
    public void setRispostaMultipla(boolean rispostaMultipla) {
        rispostaMultipla_ = rispostaMultipla;
    }

    /**
     * Carica la sezione in base all'id del questionario
     * e alla posizione della sezione.
     * @param connection
     * @throws SQLException
     */
    public void load(Connection connection) throws SQLException {
        // Reads the section row, then its questions, then its answer options, all keyed by the
        // questionnaire id and this section's position. The position is computed once here, so the
        // section must already be in the questionnaire's list. Questions and options are appended
        // to the current lists without clearing them.
        int position = getPosition();
        
        //sezione
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(QUESTIONARIO_ID);
        sql.append(" = ? AND ");
        sql.append(POSIZIONE);
        sql.append(" = ?");
        logger_.debug(sql);
        logger_.debug("1 -> "+questionario_.getId());
        logger_.debug("2 -> "+position);

        PreparedStatement sezioneStat = connection.prepareStatement(sql.toString());
        
        sezioneStat.setInt(1, questionario_.getId());
        sezioneStat.setInt(2, position);
        
        ResultSet sezioneRs = sezioneStat.executeQuery();
        
        // With no matching row, both JDBC objects are closed and an SQLException naming the
        // position is thrown before any field changes.
        if (!sezioneRs.next()) {
            sezioneRs.close();
            sezioneStat.close();
            throw new SQLException("sezione "+position+" non trovata");
        }

        setTitolo(sezioneRs.getString(TITOLO));
        // Only 1 gives true; 0, any other number, or NULL (which getInt reads as 0) give false.
        setRispostaMultipla(sezioneRs.getInt(RISPOSTA_MULTIPLA) == 1);
        setStile(sezioneRs.getString(STILE));
        
        sezioneRs.close();
        sezioneStat.close();
        
        //domande
        sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append("TB_QUESTIONARIO_DOMANDA");
        sql.append(" WHERE ");
        sql.append("QUESTIONARIO_ID");
        sql.append(" = ? AND ");
        sql.append("SEZIONE_ID");
        sql.append(" = ? ORDER BY ");
        sql.append("POSIZIONE");
        
        logger_.debug(sql);
        logger_.debug("1 -> "+questionario_.getId());
        logger_.debug("2 -> "+position);

        PreparedStatement domandeStat = connection.prepareStatement(sql.toString());
        
        domandeStat.setInt(1, questionario_.getId());
        domandeStat.setInt(2, position);
        
        ResultSet domandeRs = domandeStat.executeQuery();
        
        while (domandeRs.next()) {
            Domanda domanda = new Domanda();
            domanda.setTesto(domandeRs.getString("TESTO"));
            // CON_NOTE follows the same rule: only 1 means true.
            domanda.setConNote(domandeRs.getInt("CON_NOTE") == 1);
            domanda.setTestoNote(domandeRs.getString("TESTO_NOTE"));
            domanda.setInfoLink(domandeRs.getString("INFO_LINK"));

            addDomande(domanda);
        }
        domandeRs.close();
        domandeStat.close();
        
        //risposte
        sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append(Risposta.TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(Risposta.QUESTIONARIO_ID);
        sql.append(" = ? AND ");
        sql.append(Risposta.SEZIONE_ID);
        sql.append(" = ? ORDER BY ");
        sql.append(Risposta.POSIZIONE);

        logger_.debug(sql);
        logger_.debug("1 -> "+questionario_.getId());
        logger_.debug("2 -> "+position);

        PreparedStatement risposteStat = connection.prepareStatement(sql.toString());
        
        risposteStat.setInt(1, questionario_.getId());
        risposteStat.setInt(2, position);
        
        ResultSet risposteRs = risposteStat.executeQuery();
        
        while (risposteRs.next()) {
            Risposta risposta = new Risposta();
            risposta.setTesto(risposteRs.getString(Risposta.TESTO));
            risposta.setIconUrl(risposteRs.getString(Risposta.ICON_URL));

            addRisposte(risposta);
        }
        risposteRs.close();
        risposteStat.close();
    }
    
    /**
     * Registra la sezione con le sue domande e risposte nel DB
     * @param connection
     * @throws SQLException
     */
    void save(Connection connection) throws SQLException {
        
        // Only inserts. It writes one section row, then one row per question, then one row per
        // answer option. It deletes no earlier rows and manages no transaction, so commit and any
        // prior cleanup belong to the caller. For a section at index 1 with three questions, the
        // question rows get SEZIONE_ID 1 and POSIZIONE 0, 1 and 2.
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO ");
        sql.append(TABLE_NAME);
        sql.append(" (");
        sql.append(QUESTIONARIO_ID);
        sql.append(", ");
        sql.append(POSIZIONE);
        sql.append(", ");
        sql.append(TITOLO);
        sql.append(", ");
        sql.append(RISPOSTA_MULTIPLA);
        sql.append(", ");
        sql.append(STILE);
        sql.append(") VALUES (?,?,?,?,?)");

        logger_.debug(sql.toString());
        logger_.debug("1 -> "+questionario_.getId());
        logger_.debug("2 -> "+getPosition());
        logger_.debug("3 -> "+getTitolo());
        logger_.debug("4 -> "+((isRispostaMultipla())?1:0));
        logger_.debug("5 -> "+getStile());

        PreparedStatement stat = connection.prepareStatement(sql.toString());
                
        stat.setInt(1, questionario_.getId());
        stat.setInt(2, getPosition());
        stat.setString(3, getTitolo());
        // The flag is written as 1 or 0, the form that load reads back.
        stat.setInt(4, ((isRispostaMultipla())?1:0));
        stat.setString(5, getStile());
        
        stat.execute();
        stat.close();
        
        sql = new StringBuffer();
        sql.append("INSERT INTO ");
        sql.append("TB_QUESTIONARIO_DOMANDA");
        sql.append(" (");
        sql.append("QUESTIONARIO_ID");
        sql.append(", ");
        sql.append("SEZIONE_ID");
        sql.append(", ");
        sql.append("POSIZIONE");
        sql.append(", ");
        sql.append("TESTO");
        sql.append(", ");
        sql.append("CON_NOTE");
        sql.append(", ");
        sql.append("TESTO_NOTE");
        sql.append(", ");
        sql.append("INFO_LINK");
        sql.append(") VALUES (?,?,?,?,?,?,?)");
      
        PreparedStatement statDomande = connection.prepareStatement(sql.toString());
        try {
        // i starts at 0 and advances with the iterator, so positions are renumbered 0..n-1 on
        // every save, whatever order the rows had when loaded.
        int i = 0;
        for (Iterator domande = this.domandeIterator(); domande.hasNext(); i++) {
            Domanda domanda = (Domanda) domande.next() ;
            logger_.debug(sql.toString());
            logger_.debug("1 -> "+questionario_.getId());
            logger_.debug("2 -> "+getPosition());
            logger_.debug("3 -> "+i);
            logger_.debug("4 -> "+domanda.getTesto());
            logger_.debug("5 -> "+((domanda.isConNote())?1:0));
            logger_.debug("6 -> "+domanda.getTestoNote());
            logger_.debug("7 -> "+domanda.getInfoLink());
            
            // All seven parameters are set again for each question; getPosition is recomputed on
            // each pass by scanning the questionnaire's section list.
            statDomande.clearParameters();
            statDomande.setInt(1, questionario_.getId());
            statDomande.setInt(2, getPosition());
            statDomande.setInt(3, i);
            statDomande.setString(4, domanda.getTesto());
            statDomande.setInt(5, (domanda.isConNote())?1:0);
            statDomande.setString(6, domanda.getTestoNote());
            statDomande.setString(7, domanda.getInfoLink());
            statDomande.execute();
        }
        } finally {
            statDomande.close();
        }

        sql = new StringBuffer();
        sql.append("INSERT INTO ");
        sql.append(Risposta.TABLE_NAME);
        sql.append(" (");
        sql.append(Risposta.QUESTIONARIO_ID);
        sql.append(", ");
        sql.append(Risposta.SEZIONE_ID);
        sql.append(", ");
        sql.append(Risposta.POSIZIONE);
        sql.append(", ");
        sql.append(Risposta.TESTO);
        sql.append(", ");
        sql.append(Risposta.ICON_URL);
        sql.append(") VALUES (?,?,?,?,?)");
   
        PreparedStatement statRisposte = connection.prepareStatement(sql.toString());
        try {
        int i = 0;
        // Answer options are numbered the same way, from 0 in list order, which matches the ids
        // Risposta.toXml derives from list indexes.
        for (Iterator risposte = this.risposteIterator(); risposte.hasNext(); i++) {
            Risposta risposta = (Risposta) risposte.next() ;

            logger_.debug(sql.toString());
            logger_.debug("1 -> "+questionario_.getId());
            logger_.debug("2 -> "+getPosition());
            logger_.debug("3 -> "+i);
            logger_.debug("4 -> "+risposta.getTesto());
            logger_.debug("5 -> "+risposta.getIconUrl());

            statRisposte.clearParameters();
            statRisposte.setInt(1, questionario_.getId());
            statRisposte.setInt(2, getPosition());
            statRisposte.setInt(3, i);
            statRisposte.setString(4, risposta.getTesto());
            statRisposte.setString(5, risposta.getIconUrl());
            
            statRisposte.execute();
        }
        } finally {
            statRisposte.close();
        }
    }
    
    /**
     * Elimina la sezione dalla tabella delle sezioni
     * @param connection
     * @throws SQLException
     */
    public void delete(Connection connection) throws SQLException {

        // Removes only the row in the section table; question and answer rows carrying this
        // position as SEZIONE_ID stay in place. Because the key is the current position, this must
        // run before the section is moved within or removed from the questionnaire's list.
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(QUESTIONARIO_ID);
        sql.append(" = ? AND ");
        sql.append(POSIZIONE);
        sql.append(" = ? ");

        logger_.debug(sql.toString());
        logger_.debug("1 -> "+questionario_.getId());
        logger_.debug("2 -> "+getPosition());

        PreparedStatement stat = connection.prepareStatement(sql.toString());
                        
        stat.setInt(1, questionario_.getId());
        stat.setInt(2, getPosition());

        stat.execute();
        stat.close();
    }

    /**
     * Sezione defines no equals, so indexOf compares by identity. The result is -1 if this object
     * is not in the list, a questionnaire must be set, and each call scans the list.
     */
    public int getPosition() {
        return questionario_.getSezioni().indexOf(this);
    }

    /**
     * Genera un nodo XML corrispondente a questo oggetto
     * @param parentElement L'elemento padre del nodo da creare
     */
    void toXml(Element parentElement) {
        // Writes a "sezione" element: id from getPosition, titolo and style only when non-null,
        // and risposta-multipla always present as "true" or "false". A "risposte" child comes
        // before a "domande" child; each is filled in list order and appended even when empty.
        Document doc = parentElement.getOwnerDocument();
        Element sezioneEl = doc.createElement("sezione");
        parentElement.appendChild(sezioneEl);
        
        String id = String.valueOf(getPosition());
        sezioneEl.setAttribute("id", id);
        if (getTitolo() != null) {
            sezioneEl.setAttribute("titolo", getTitolo());
        }
        
        sezioneEl.setAttribute("risposta-multipla", isRispostaMultipla() ? "true": "false");

        if(getStile() != null) {
            sezioneEl.setAttribute("style", getStile());
        }
        
        Element risposteEl = doc.createElement("risposte");
        sezioneEl.appendChild(risposteEl);

        Iterator risposte = risposteIterator();
        while (risposte.hasNext()) {
            Risposta risposta = (Risposta) risposte.next();
            risposta.toXml(risposteEl);
        }

        Element domandeEl = doc.createElement("domande");
        sezioneEl.appendChild(domandeEl);
        Iterator domande = domandeIterator();
        while (domande.hasNext()) {
            Domanda domanda = (Domanda) domande.next();
            domanda.toXml(domandeEl);
        }
    }
    /**
     * @return stile_
     */
    public String getStile() {
        return stile_;
    }
    /**
     * @param stile
     */
    public void setStile(String stile) {
        stile_ = stile;
    }

}

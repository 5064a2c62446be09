/*
 * Keeps one user's answers to a questionnaire in memory and moves them to and from the result
 * table. load reads every row for the questionnaire id and username into DomandaCompilata entries.
 * save replaces those rows with one row per stored answer in a single transaction. load,
 * addRisposta and setNote all reach entries through getDomanda, which finds or creates the entry
 * for a section and question pair. getXml places the entries' XML in a "risultati" element under
 * the questionnaire's own element.
 */
package com.raltetix.xweb.questionario;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QuestionarioCompilato {
    
    private Logger logger_ = Logger.getLogger(QuestionarioCompilato.class);

    /**
     * nome della tabella
     */
    public static  String TABLE_NAME = "TB_QUESTIONARIO_ESITO";
    
    /**
     * colonna
     */
    public static  String QUESTIONARIO = "QUESTIONARIO";
    /**
     * Column names used to build the SQL in load and save; each row of the table holds a single
     * answer id for one question of one user.
     */
    public static  String SEZIONE      = "SEZIONE";
    public static  String DOMANDA      = "DOMANDA";
    public static  String RISPOSTA     = "RISPOSTA";
    public static  String USERNAME     = "USERNAME";
    public static  String NOTE         = "NOTE";
    
    /**
     * Bound to the USERNAME column; with the questionnaire id it selects the rows that load reads
     * and save replaces.
     */
    private String utente_;
    private Questionario questionario_;
    /**
     * DomandaCompilata entries in the order they were first touched; only getDomanda adds to it,
     * and save and getXml walk it in this order.
     */
    private List domande_;
    
    public QuestionarioCompilato(Questionario questionario, String utente) {
        questionario_ = questionario;
        utente_ = utente;
        domande_ = new LinkedList();
    }
    
    /**
     * Cerca se il questionario è stato compilato dall'utente utente
     * se lo trova tutte le risposte vengono salvate in domande_ 
     * @param conn
     * @return
     * @throws SQLException
     */
    public boolean load(Connection conn) throws SQLException {

        // Becomes true once at least one row matches; with no rows the method returns false and
        // domande_ is left as it was.
        boolean result = false;
        int sezioneId;
        int domandaId;
        DomandaCompilata domanda;
        
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(QUESTIONARIO);
        sql.append(" = ? AND ");
        sql.append(USERNAME);
        sql.append(" = ? ");
        
        logger_.debug(sql);
        logger_.debug("1 -> "+questionario_.getId());
        logger_.debug("2 -> "+utente_);

        PreparedStatement stat = conn.prepareStatement(sql.toString());
        
        try {
        stat.setInt(1, questionario_.getId());
        stat.setString(2, utente_);
        
        ResultSet rs = stat.executeQuery();
        
        // Each row appends its RISPOSTA to the entry for its section and question: two rows for
        // one question with answers 3 and 5 give the list [3, 5]. Nothing is cleared first, so
        // rows add to whatever domande_ already holds.
        while (rs.next()) {
            result = true;
            sezioneId = rs.getInt(SEZIONE);
            domandaId = rs.getInt(DOMANDA);
            domanda = getDomanda(sezioneId, domandaId);
            domanda.getRisposte().add(new Integer(rs.getInt(RISPOSTA)));
           	// Every row of the same question overwrites the note, so the value from the last row
           	// read is kept.
           	domanda.setNote(rs.getString(NOTE));
        }
        
        return result;
        } finally {
            stat.close();
        }
    }
    
    public void save(Connection conn) throws SQLException {
        // With auto-commit off, the delete and all inserts form one unit that is committed only
        // after the last insert.
        conn.setAutoCommit(false);
        try {
            StringBuffer sql = new StringBuffer();
            // Existing rows for this questionnaire and user are removed first, so save replaces
            // rather than merges.
            sql.append("DELETE FROM ");
            sql.append(TABLE_NAME);
            sql.append(" WHERE ");
            sql.append(QUESTIONARIO);
            sql.append(" = ? AND ");
            sql.append(USERNAME);
            sql.append(" = ? ");
            PreparedStatement statDelete = conn.prepareStatement(sql.toString());
            try {
            statDelete.setInt(1, questionario_.getId());
            statDelete.setString(2, utente_);
            
            statDelete.execute();
            } finally {
                statDelete.close();
            }
            
            sql = new StringBuffer();
            sql.append("INSERT INTO ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(QUESTIONARIO);
            sql.append(", ");
            sql.append(SEZIONE);
            sql.append(", ");
            sql.append(DOMANDA);
            sql.append(", ");
            sql.append(RISPOSTA);
            sql.append(", ");
            sql.append(USERNAME);
            sql.append(", ");
            sql.append(NOTE);
            sql.append(") VALUES (?,?,?,?,?,?)");
        
            logger_.debug(sql);
        
            PreparedStatement stat = conn.prepareStatement(sql.toString());
            try {
            Iterator domande = domande_.iterator();
            while (domande.hasNext()) {
                DomandaCompilata domanda = (DomandaCompilata) domande.next();
                Iterator risposte = domanda.getRisposte().iterator();
                // Parameters 1, 2, 3, 5 and 6 are set once per question, while parameter 4 changes
                // for each answer below.
                stat.clearParameters();
                stat.setInt(1, questionario_.getId());
                stat.setInt(2, domanda.getSezioneId());
                stat.setInt(3, domanda.getDomandaId());
                stat.setString(5, utente_);
                stat.setString(6, domanda.getNote());
                
                // One row per answer: a question with answers [2, 4] and note "x" writes two rows
                // that differ only in RISPOSTA, both carrying "x". A question with an empty answer
                // list writes no row, so its note is not stored.
                while (risposte.hasNext()) {
                    Integer risposta = (Integer) risposte.next();
                    stat.setInt(4, risposta.intValue());

                    stat.execute();
                }
            }
            } finally {
                stat.close();
            }
            conn.commit();
        } finally {
            conn.rollback();
        }
    }
    
    /**
     * Ritorna il documento XML del questionario compilato
     * @return
     */
    public Document getXml() throws ParserConfigurationException {
        // Builds a fresh document. risultatiEl is filled before it is attached, which works
        // because it was created by doc.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element risultatiEl = doc.createElement("risultati");

        // Domande
        Iterator i = domande_.iterator();
        while (i.hasNext()) {
            DomandaCompilata domanda = (DomandaCompilata) i.next();
            domanda.toXml(risultatiEl);
        }
        
        // Questionario
        Element questionarioEl = questionario_.getXml(doc);
        questionarioEl.appendChild(risultatiEl);

        doc.appendChild(questionarioEl);
        
        return doc;
    }

    /**
     * No duplicate check, so adding the same answer id twice stores it twice, and save then writes
     * two rows.
     */
    public void addRisposta(int sezioneId, int domandaId, int rispostaId) {
        DomandaCompilata domanda = getDomanda(sezioneId, domandaId);
        domanda.getRisposte().add(new Integer(rispostaId));
    }
   
    public void setNote(int sezioneId, int domandaId, String note) {
        DomandaCompilata domanda = getDomanda(sezioneId, domandaId);
        domanda.setNote(note);
    }
    
    /**
     * Builds a candidate from the ids and looks it up with List.contains and indexOf, both of
     * which use DomandaCompilata.equals. An equal entry is returned if present; otherwise the
     * candidate is appended and returned. Either way the caller holds the live object in domande_,
     * so changes to it persist. The lookup is a linear scan.
     */
    public DomandaCompilata getDomanda(int sezioneId, int domandaId) {
        DomandaCompilata domanda = new DomandaCompilata(questionario_.getId(), sezioneId, domandaId);
        
        if (domande_.contains(domanda)) {
            int pos = domande_.indexOf(domanda);
            domanda = (DomandaCompilata) domande_.get(pos);
        } else {
            domande_.add(domanda);
        }
        return domanda;
    }
}

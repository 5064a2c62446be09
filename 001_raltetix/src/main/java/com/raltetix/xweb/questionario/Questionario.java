/*
 * Models a questionnaire stored as workflow content: its title, database id, workflow content id,
 * publication and expiration dates, and an ordered list of sections. load reads the questionnaire
 * row, then the dates from the workflow content status, then the sections in position order.
 * create inserts the row, reads back the id the database gave it, then saves each section. update
 * rewrites the content dates and the title, then replaces every section. delete removes the child
 * rows, the questionnaire row and the content row. getXml renders the whole tree by letting each
 * section append itself. Sections added through addSezioni or setSezioni get a back-reference to
 * this questionnaire.
 */
package com.raltetix.xweb.questionario;

import com.raltetix.utils.XmlUtils;
import com.raltetix.xweb.workflowmgr.WFContentStatus;
import com.raltetix.xweb.workflowmgr.WFEntity;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Questionario extends WFEntity {

	private Logger logger_ = Logger.getLogger(Questionario.class);
	
	public static final String TABLE_NAME = "TB_QUESTIONARIO";
	public static final String TITLE = "TITLE";
	public static final String ID = "ID";
	public static final String WF_CONTENT_ID = "WF_CONTENT_ID";
	public static final String PUBLISH_DATE = "PUBLISH_DATE";
	public static final String EXPIRATION_DATE = "EXPIRATION_DATE";
	
	protected Timestamp publishDate_;
	
	protected Timestamp expirationDate_;
	
    private List sezioni_ = new ArrayList();
	private String title_;
	/**
	 * -1 marks a questionnaire that is not yet stored; create overwrites it with the id read back,
	 * and delete does nothing while it is 0 or less.
	 */
	private int id_ = -1;
	
	/**
	 * Set only by load and create, since there is no setter; it stays 0 on a new instance until
	 * then.
	 */
	private int wfContentId_;

    public Questionario(int id) {
    	id_ = id;
    }
    
    public Questionario() {}
    
    public List getSezioni() {
		return this.sezioni_;
	}
    
    /**
     * Points every section in the given list back to this questionnaire, then keeps that list
     * object itself as the section list.
     */
    public void setSezioni(List value) {
		Iterator i = value.iterator();
		while(i.hasNext()) {
		    ((Sezione)i.next()).setQuestionario(this);
		}
		this.sezioni_ = value;
	}
    
    public Sezione getSezioni(int i) {
		return (Sezione) this.sezioni_.get(i);
	}
    
    public Iterator sezioniIterator() {
		return this.sezioni_.iterator();
	}
    
    /**
     * Sets the section's back-reference before adding it; removeSezioni and clearSezioni leave
     * that reference in place.
     */
    public boolean addSezioni(Sezione element) {
    	element.setQuestionario(this);
		return this.sezioni_.add(element);
	}
    
    public boolean removeSezioni(Sezione element) {
		return this.sezioni_.remove(element);
	}
    
    public boolean isSezioniEmpty() {
		return this.sezioni_.isEmpty();
	}
    
    public void clearSezioni() {
		this.sezioni_.clear();
	}

	public boolean containsSezioni(Sezione element) {
		return this.sezioni_.contains(element);
	}

	public boolean containsAllSezioni(Collection elements) {
	    return this.sezioni_.containsAll(elements);
	}

	public int sezioniSize() {
		return this.sezioni_.size();
	}


	public Sezione[] sezioniToArray() {
		return (Sezione[])this.sezioni_.toArray(new Sezione[this.sezioni_.size()]);
	}

    public String getTitle() {
        return this.title_;
    }
    
    public void setTitle(String title) {
        this.title_ = title;
    }
    
    public int getId() {
        return this.id_;
    }
    
    /* (non-PHPdoc)
     * @see com.raltetix.xweb.workflowmgr.WFEntity#load(java.sql.Connection)
     */
    public boolean load(Connection connection) throws SQLException {
		// Needs the id from the int constructor. Returns false and leaves the title and content id
		// untouched when no row has that id; otherwise it fills the fields, dates and sections and
		// returns true.
		StringBuffer sql = new StringBuffer();
	    
	    sql.append("SELECT * FROM ")
		    .append(Questionario.TABLE_NAME)
		    .append(" WHERE ")
		    .append(Questionario.ID)
		    .append(" = ?");
	    
	    logger_.debug(sql.toString());
	    logger_.debug("1 -> "+getId());
	    
	    PreparedStatement stat = connection.prepareStatement(sql.toString());
	    stat.setInt(1, getId());
	    
	    ResultSet rs = stat.executeQuery();
	    
	    if (rs.next()) {
	        this.title_ = rs.getString(Questionario.TITLE);
	        wfContentId_ = rs.getInt(Questionario.WF_CONTENT_ID);
	    } else { 
	        rs.close();
	        stat.close();
	        return false;
	    }
	    
	    rs.close();
	    stat.close();

	    // The dates are read from the workflow content status for this content id, not from this
	    // table's row.
	    WFContentStatus wf = new WFContentStatus(getWfContentId());
	    wf.load(connection);
	    expirationDate_ = wf.getExpirationDate();
	    publishDate_ = wf.getPublicationDate();
	    
	    sql = new StringBuffer();
	    sql.append("SELECT * FROM ").append(Sezione.TABLE_NAME)
	    	.append(" WHERE ").append(Sezione.QUESTIONARIO_ID)
	    	.append(" = ? ORDER BY ").append(Sezione.POSIZIONE);
	    
	    logger_.debug(sql);
	    logger_.debug("1 -> "+getId());
	    PreparedStatement statSezioni = connection.prepareStatement(sql.toString());
	    statSezioni.setInt(1, getId());
	    ResultSet rsSezioni = statSezioni.executeQuery();
	    
	    // Each section row produces an empty Sezione without reading the row's columns. addSezioni
	    // runs before the section's own load on the same connection, so the back-reference is
	    // already set. New sections are appended to the current list, which load does not clear.
	    while(rsSezioni.next()) {
	        Sezione sezione = new Sezione();
	        addSezioni(sezione);
	        sezione.load(connection);
	    }
	    
	    rsSezioni.close();
	    statSezioni.close();
	    
	    return true;
	}
    
    /**
     * Creates a fresh DOM document and appends the questionnaire element as its root.
     */
    public Document getXml()throws ParserConfigurationException {        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        
        Element root = getXml(doc);
        doc.appendChild(root);
        
        return doc;
    }
    
    public Element getXml(Document doc) {

        // Dates are written as day/month/year and 24-hour hour:minute. Both dates must be set
        // before rendering, because formatting a null date throws.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        
        Element rootElement = doc.createElement("questionario");
        rootElement.setAttribute("id", String.valueOf(this.getId()));
        rootElement.setAttribute("wf_content_id", String.valueOf(getWfContentId()));
        rootElement.setAttribute("publish-date", sdf.format(getPublishDate()));
        rootElement.setAttribute("expiration-date", sdf.format(getExpirationDate()));
        rootElement.setAttribute("titolo", getTitle());
        
        // Sections are rendered in list order, each appending its own element under the root.
        Iterator i = this.getSezioni().iterator();
        while (i.hasNext()) {
            Sezione sezione = (Sezione) i.next();
            sezione.toXml(rootElement);
        }
        
        return rootElement;
    }
    
    /**
     * Builds a sample questionnaire in memory with three sections, prints its XML, then applies an
     * XSL file from disk and writes the resulting HTML. Any failure is only printed.
     */
    public static void main(String[] args) {
        Questionario questionario = new Questionario();
        questionario.setTitle("Questionario di gradimento");
        questionario.setPublishDate(new Timestamp(System.currentTimeMillis()));
        questionario.setExpirationDate(new Timestamp(System.currentTimeMillis()));
        
        Sezione sezioneFrequenzaUtilizzo = new Sezione();
        questionario.addSezioni(sezioneFrequenzaUtilizzo);
        sezioneFrequenzaUtilizzo.addDomande(new Domanda("Con quale frequenza entri in NET4YOU?"));
        sezioneFrequenzaUtilizzo.addRisposte(new Risposta("FREQUENTEMENTE - Più di una volta al giorno"));
        sezioneFrequenzaUtilizzo.addRisposte(new Risposta("QUOTIDIANAMENTE - Almeno una volta al giorno"));
        sezioneFrequenzaUtilizzo.addRisposte(new Risposta("SETTIMANALMENTE - Almeno una volta a settimana"));
        sezioneFrequenzaUtilizzo.setStile("blocchi");
        sezioneFrequenzaUtilizzo.setRispostaMultipla(false);
        
        Sezione sezioneComeGiudichi = new Sezione();
        questionario.addSezioni(sezioneComeGiudichi);
        sezioneComeGiudichi.setTitolo("COME GIUDICHI NET4YOU a sei mesi dal lancio?");
        Domanda d = new Domanda("Ritieni che NET4YOU sia...", true);
        d.setTestoNote("Se hai risposto 1 o 2, per favore indica i motivi...");
        sezioneComeGiudichi.addDomande(d);
        d = new Domanda("L'aspetto grafico è...", true);
        d.setTestoNote("Se hai risposto 1 o 2, per favore indica i motivi...");
        sezioneComeGiudichi.addDomande(d);
        d = new Domanda("Pensi che l'organizzazione...", true);
        d.setTestoNote("Se hai risposto 1 o 2, per favore indica i motivi...");
        sezioneComeGiudichi.addDomande(d);
        d = new Domanda("Riesci sempre a ottenere...", true);
        d.setTestoNote("Se hai risposto 1 o 2, per favore indica i motivi...");
        sezioneComeGiudichi.addDomande(d);
        sezioneComeGiudichi.addRisposte(new Risposta("per niente"));
        sezioneComeGiudichi.addRisposte(new Risposta("poco"));
        sezioneComeGiudichi.addRisposte(new Risposta("abbastanza"));
        sezioneComeGiudichi.addRisposte(new Risposta("molto"));
        sezioneComeGiudichi.addRisposte(new Risposta("non saprei"));
        sezioneComeGiudichi.setStile("tabella");
        
        Sezione sezioneVorrestiChe = new Sezione();
        questionario.addSezioni(sezioneVorrestiChe);
        sezioneVorrestiChe.setTitolo("Vorresti che le seguenti attività fossero più frequenti?");
        sezioneVorrestiChe.addRisposte(new Risposta("SI"));
        sezioneVorrestiChe.addRisposte(new Risposta("NO"));
        d = new Domanda("Concorsi o eventi");
        sezioneVorrestiChe.addDomande(d);
        d = new Domanda("ALTRO?");
        d.setConNote(true);
        d.setTestoNote("Se si, cosa?");
        sezioneVorrestiChe.addDomande(d);
        sezioneVorrestiChe.setStile("tabella");
        
        try {
            String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + XmlUtils.Node2String(questionario.getXml());
            System.out.println(xml);
            FileInputStream xslIn = new FileInputStream("c:/develop/xwb_cliente_analisi/xsl/questionario.xsl");
            FileWriter out = new FileWriter("c:/develop/xwb_cliente_analisi/xsl/questionario.html");
            out.write(XmlUtils.applyStyleSheet(xml, xslIn, new Properties()));
            out.flush();
            out.close();
            xslIn.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        
    }
    
    /**
     * Stores the given content id, then inserts the title and content id. The new row's id is read
     * back by content id, so one row per content id is assumed; with several rows, whichever the
     * query returns first wins. The dates are not written here. Sections are saved last, after the
     * id is known.
     */
    public void create(int wfContentId, Connection connection) throws SQLException {
        
        wfContentId_ = wfContentId;
        
        StringBuffer sql = new StringBuffer();
	    sql.append("INSERT INTO ")
		    .append(Questionario.TABLE_NAME)
		    .append(" (")
		    .append(Questionario.TITLE)
	    	.append(", ")
	    	.append(Questionario.WF_CONTENT_ID)
		    .append(") VALUES (?,?)");
        
        logger_.debug(sql.toString());
        logger_.debug("1 -> "+this.getTitle());
	    logger_.debug("2 -> "+this.getWfContentId());
        
	    PreparedStatement stat = connection.prepareStatement(sql.toString());
        stat.setString(1, this.getTitle());
        stat.setInt(2, this.getWfContentId());
        
        stat.executeUpdate();
        
        stat.close();
        
        sql = new StringBuffer();
        sql.append("SELECT ")
        	.append(Questionario.ID)
        	.append(" FROM ")
        	.append(Questionario.TABLE_NAME)
        	.append(" WHERE ")
        	.append(Questionario.WF_CONTENT_ID)
        	.append(" = ?"); 
        
        logger_.debug(sql);
        logger_.debug("1 -> "+wfContentId);
        
        PreparedStatement selectStat = connection.prepareStatement(sql.toString());
        selectStat.setInt(1, wfContentId);
        
        ResultSet rs = selectStat.executeQuery();
        // With no matching row, both statements are closed and an SQLException is thrown, so the
        // sections are never saved.
        if (rs.next()) {
            this.id_ = rs.getInt(Questionario.ID); 
        } else {
            rs.close();
            selectStat.close();
            throw new SQLException("Impossibile recuperare l'id assegnato al questionario");
        }
        rs.close();
        selectStat.close();
        
        createSezioni(connection);
        
    }

    /**
     * Saves each section in list order on the caller's connection.
     */
    private void createSezioni(Connection conn) throws SQLException {
        Iterator sezioni = sezioniIterator();
        while (sezioni.hasNext()) {
            Sezione sezione = (Sezione) sezioni.next();
            sezione.save(conn);
        }
    }

    /**
     * Deletes every section, question and answer row of this questionnaire, one statement per
     * table.
     */
    private void deleteSezioni(Connection conn) throws SQLException {
        // Each pair gives a table and that table's questionnaire-id column; one DELETE runs per
        // table.
        String[][] tables = {{Sezione.TABLE_NAME, Sezione.QUESTIONARIO_ID}, {Domanda.TABLE_NAME, Domanda.QUESTIONARIO_ID}, {Risposta.TABLE_NAME, Risposta.QUESTIONARIO_ID}};
        for (int t = 0; t < tables.length; t++) {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(tables[t][0])
            	.append(" WHERE ").append(tables[t][1])
            	.append(" = ?");
        
            logger_.debug(sql);
            logger_.debug("1 -> "+getId());
            PreparedStatement deleteSezioni = conn.prepareStatement(sql.toString());
            deleteSezioni.setInt(1, id_);
            deleteSezioni.execute();
            deleteSezioni.close();
        }
    }
    
    /* (non-PHPdoc)
     * @see com.raltetix.xweb.workflowmgr.WFEntity#delete(java.sql.Connection)
     */
    public void delete(Connection connection) throws SQLException {
        
        // 0 or less means the questionnaire was never stored, so there is nothing to remove.
        if (id_ <= 0) {
            return;
        }
        
        // Child rows go first, then the questionnaire row, then the workflow content row.
        deleteSezioni(connection);
        
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ")
	    	.append(Questionario.TABLE_NAME)
	    	.append(" WHERE ")
	    	.append(Questionario.ID)
	    	.append(" = ?");
        
        logger_.debug(sql);
        logger_.debug("1 -> "+getId());
        PreparedStatement deleteQuestionario = connection.prepareStatement(sql.toString());
        deleteQuestionario.setInt(1, id_);
        deleteQuestionario.execute();
        deleteQuestionario.close();
        
        sql = new StringBuffer();
        // Removes the workflow content row this questionnaire belongs to, keyed by the stored
        // content id.
        sql.append("DELETE FROM TB_CONTENT WHERE CONTENT_ID = ?");
        
        logger_.debug(sql);
        logger_.debug("1 -> "+wfContentId_);
        PreparedStatement deleteWfContent = connection.prepareStatement(sql.toString());
        deleteWfContent.setInt(1, wfContentId_);
        deleteWfContent.execute();
        deleteWfContent.close();
    }
    
    /* (non-PHPdoc)
     * @see com.raltetix.xweb.workflowmgr.WFEntity#update(java.sql.Connection)
     */
    public void update(Connection connection) throws SQLException {
        
	    // Writes the dates to the workflow content row and the title to the questionnaire row. It
	    // then rebuilds the sections from memory, so sections removed from the list disappear from
	    // the database.
	    StringBuffer sql = new StringBuffer();
	    sql.append("UPDATE TB_CONTENT ")
		    .append("SET PUBLISH_DATE = ?, ")
		    .append("EXPIRATION_DATE = ? ")
		    .append("WHERE CONTENT_ID = ? ");
	    
	    logger_.debug(sql);
	    logger_.debug("1 -> "+this.getPublishDate());
	    logger_.debug("2 -> "+this.getExpirationDate());
	    logger_.debug("3 -> "+this.getWfContentId());
	    
	    PreparedStatement updateWfEntityStat = connection.prepareStatement(sql.toString());

	    updateWfEntityStat.setTimestamp(1, this.getPublishDate());
	    updateWfEntityStat.setTimestamp(2, this.getExpirationDate());
	    updateWfEntityStat.setInt(3, this.getWfContentId());
	    
	    updateWfEntityStat.execute();
	    updateWfEntityStat.close();
	    
        sql = new StringBuffer();
        sql.append("UPDATE ")
            .append(Questionario.TABLE_NAME)
            .append(" SET ")
            .append(Questionario.TITLE)
            .append(" = ? ")
            .append(" WHERE ")
            .append(Questionario.ID)
            .append(" = ? ");
        
        logger_.debug(sql);
        logger_.debug("1 -> "+title_);
        logger_.debug("2 -> "+id_);
        
        PreparedStatement updateStat = connection.prepareStatement(sql.toString());
        updateStat.setString(1, title_);
        updateStat.setInt(2, id_);
        updateStat.execute();
        updateStat.close();
        
        // Deleting before re-creating keeps the stored sections from being duplicated; each run
        // leaves exactly the sections in the current list.
        deleteSezioni(connection);
        createSezioni(connection);
    }

    public int getWfContentId() {
        return wfContentId_;
    }

    public Timestamp getExpirationDate() {
        return expirationDate_;
    }

    public void setExpirationDate(Timestamp expirationDate) {
        expirationDate_ = expirationDate;
    }

    public Timestamp getPublishDate() {
        return publishDate_;
    }

    public void setPublishDate(Timestamp publishDate) {
        publishDate_ = publishDate;
    }
}

package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 *	Il SimpleDeleteAction esegue la cancellazione di un record da una tabella fissata.
 *	Prima di eseguire la cancellazione si aspetta una lista di chiavi per il recupero del record della tabella.
 */
public class SimpleDeleteAction extends Action {
	
    /** Il logger che serve per registrare le attivita'. */
	static Logger logger_ = Logger.getLogger(SimpleDeleteAction.class.getName());

    /** La pagina di redirect. */
	private String redirectPage_ = "";
    /** La pagina relativa ad un errore. */
	private String errorPage_ = "";

    /** La tabella su cui si effettua la cancellazione. */
	private String tablename_ = "";
    /** Il nome del parametro da cui si ottengono i valori delle chiavi. */
	private String valuesparam_ = "";
    /** La lista delle chiavi. */
	private List keys_ = new LinkedList();
    /** La mappa dei tipi del parametri. */
	private Map paramTypes_ = new HashMap();
    /** Il nome del datasources. */
	private String datasourceName_=null;
	/**
	 * Replaced in init by the configured date_format. This initial pattern is only used until
	 * then.
	 */
	private SimpleDateFormat dateFormat_ = new SimpleDateFormat("dd/MM/yyyy"); 
	
    /**
     * Esegue la cancellazione del record nella tabella definita.
     * 
     * @param HttpServletRequest la request.
     * @param HttpServletResponse la response.
     * <br>throws IOException
     * <br>throws ServletException
     */
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
            // genera la stringa per la delete
			StringBuffer sqlString = new StringBuffer();
    		// For tablename T and keylist "A,B", this builds "delete from T where A = ? and B =
    		// ?". Table and key names come from configuration, and values are bound as parameters.
    		sqlString.append("delete from ");
    		sqlString.append(tablename_).append(" where ");
    		for(Iterator keys = keys_.iterator(); keys.hasNext();){
    			String key = (String) keys.next();
    			sqlString.append(key).append(" = ?");
    			if (keys.hasNext()) {
    				sqlString.append(" and ");
    			}
    		}
    		// ottiene la connessione
    		Connection conn_ = getConnection(datasourceName_);
    		try {
    			// Autocommit is off, so all deletes of one request are committed together.
    			conn_.setAutoCommit(false);
    			// log dello statement
        	    logger_.debug("statement is "+ sqlString );
        		PreparedStatement stat = conn_.prepareStatement(sqlString.toString());
    			int result=0;
    			// With valuesparam set, each value of that request parameter is one
    			// comma-separated tuple, ordered as in keylist; for example "7,X" deletes A=7 and
    			// B=X. Otherwise each key is read from a request parameter with the same name.
    			if (valuesparam_ != null ) {
            		// recupara i valori delle chiavi del record da cancellare
        			String [] checks = request.getParameterValues(valuesparam_);
        			for (int x=0;checks != null && x < checks.length;x++) {
        				// splitta il parametro rispetto alle chiavi
        				String [] values = checks[x].split(",");
        				// pulisce i parametri della prepared statement
        				stat.clearParameters();
        				// imposta i parametri della cancellazione per ogni chiave
        				for (int y=0;y < keys_.size();y++) {
        					// A tuple needs at least as many parts as there are keys. Extra parts
        					// are ignored.
        					if (y >= values.length) {
        						throw new ParseException("Too few values in tuple: " + checks[x], y);
        					}
        					setParameter(stat, (String)keys_.get(y), values[y]);
        				}
        				// esegue la cancellazione
        				result+=stat.executeUpdate();
					}
    			} else {
    				for (int x=0;x < keys_.size();x++) {
    					setParameter(stat,(String)keys_.get(x),request.getParameter((String) keys_.get(x)));
    				}
    				result = stat.executeUpdate();
    			}
            	// conferma la transazione
    			conn_.commit();
            	// log
    			logger_.debug(result + " rows were deleted");
    			stat.close();
    		}
    		finally {
    			// After a successful commit the rollback has nothing to undo. After an exception
    			// it discards the partial deletes before the connection is closed.
    			conn_.rollback();
    			conn_.close();
    		}
           	// The redirect happens only after the connection has been closed.
           	UrlHelper urlhelper = new UrlHelper( redirectPage_ );
        	super.redirect(urlhelper.getUrl(), request, response);
        }
        catch( SQLException e )
        { 
            logger_.error("Delete failed",e);
            UrlHelper urlhelper = new UrlHelper( errorPage_ );
            urlhelper.appendParam("errMsg",e.getMessage());
            super.redirect(urlhelper.getUrl(), request, response);
        }
    	catch(ParseException e) {
    		logger_.error("Delete failed",e);
            UrlHelper urlhelper = new UrlHelper( errorPage_ );
            urlhelper.appendParam("errMsg",e.getMessage());
            super.redirect(urlhelper.getUrl(), request, response);
    	} 
    	catch( NamingException ne )
        { 
            logger_.error("Delete failed",ne);
            UrlHelper urlhelper = new UrlHelper( errorPage_ );
            urlhelper.appendParam("errMsg",ne.getMessage());
            super.redirect(urlhelper.getUrl(), request, response);
        }
    }
    
    /**
     * Imposta il parametro desiderato.
     * 
     * @param stat lo statement su cui si deve settare il parametro
     * @param paramName il nome del campo
     * @param paramValue il valore del parametro da impostare
     * @throws SQLException
     * @throws ParseException
     */
    private void setParameter(PreparedStatement stat,String paramName, String paramValue) 
    	throws SQLException, ParseException {
        // paramTypes_ must hold every key. It is filled once in init by initParamTypes.
        int paramType = ((Integer) paramTypes_.get(paramName)).intValue();
        Object value = paramValue;
        
        // log esecuzione
		int paramIndex = keys_.indexOf(paramName)+1;         
        // verifica se è un tipo data
        if(paramType==Types.DATE || paramType==Types.TIMESTAMP || paramType==Types.TIME) {
        	if( paramValue != null && paramValue.trim().length() > 0 )
        	{
        		Timestamp timestamp = new Timestamp(((SimpleDateFormat) dateFormat_.clone()).parse(paramValue).getTime());
	            // log
	        	logger_.debug("setting parameter " + paramIndex + ": " + timestamp);
	            stat.setTimestamp(paramIndex, timestamp);
        	}
        	else
        	{
	            // log
	        	logger_.debug("setting parameter " + paramIndex + ": null");
        		stat.setNull(paramIndex, Types.TIMESTAMP);
        	}
        } else {
        	// Other types are bound as the raw string, and the driver converts it to the column
        	// type.
        	if( paramValue == null )
        	{
	            // log
	        	logger_.debug("setting parameter " + paramIndex + ": null");
        		stat.setNull(paramIndex, paramType);
        	}
        	else
        	{
	            // log
	        	logger_.debug("setting parameter " + paramIndex + ": " + paramValue);
	            stat.setObject(paramIndex, value);
        	}
        }
    }
	public void init( Element e ) {
	    	// init action
        try {
            setActionName( XMLConfigurator.getParam(e, "name") );
            // redirect
            redirectPage_ = XMLConfigurator.getParam( e, "page" );
            // pagina relativa all'errore
            errorPage_ = XMLConfigurator.getParam( e, "errpage" );
            // tabella da impostare
            tablename_ = XMLConfigurator.getParam(e,"tablename");
            // init chiave
            initKeyList(XMLConfigurator.getParam(e,"keylist"));
            // Parametro eventualmente contenente i run id, anzichè definire le chiavi la' sotto
            valuesparam_ = XMLConfigurator.getParam(e, "valuesparam" , null );
            // datasource
            datasourceName_ = XMLConfigurator.getParam( e,"datasource",null );
            
            // il formato per le date
            dateFormat_ = new SimpleDateFormat(XMLConfigurator.getParam(e, "date_format", "dd/MM/yyyy"));
            // inizializza la mappa dei tipi dei parametri
            initParamTypes();
        } catch(Exception ex) {
            // Init failures are only logged. Steps after the failing one are skipped, so the
            // action keeps a partial configuration.
            logger_.fatal("Error creating the action table.",ex);
        }
    }
    /**
     * Inizializza la mappa dei tipi dei parametri leggendo i tipi delle colonne chiave.
     */
    private void initParamTypes() throws SQLException,NamingException {
        // Reads the SQL type of each key column from the metadata of a select on those columns.
        // Only the metadata is used. Column i+1 matches key i because the select lists the keys in
        // keylist order.
        Connection conn = getConnection(datasourceName_);
        try {
            // create query: select key1, key2, ... 
            StringBuffer query = new StringBuffer();
            query.append("select ");

            for(Iterator keys = keys_.iterator(); keys.hasNext(); ) {
                String fieldName = (String) keys.next();
                query.append(fieldName);
                if (keys.hasNext()) {
                    query.append(", ");
                }
            }
            query.append(" from ").append(tablename_);
            
            // log
            logger_.debug("types detection query: " +query);
            // create statement
            PreparedStatement stat = conn.prepareStatement(query.toString());
            ResultSet rs = stat.executeQuery();
            // il metadata
            ResultSetMetaData metaData = rs.getMetaData();
            // scorri le chiavi
            for(int i=0; i< keys_.size(); ++i) {
                // recupera il tipo
            	int columnType = metaData.getColumnType(i+1);
                // setta il tipo
            	paramTypes_.put(keys_.get(i),new Integer(columnType));
            }
            // chiudi resultset e statement
            rs.close();
            stat.close();
        } finally {
            conn.close();
        }
    }
    
    
    /**
     * Inizializza la lista delle chiavi.
     * 
     * @param keylist la lista delle chiavi
     */
    private void initKeyList(String keylist) {
        // Keys are comma-separated and trimmed, and empty tokens are skipped. For example, "A, ,B"
        // gives [A, B]. A null keylist throws NullPointerException.
        StringTokenizer st = new StringTokenizer(keylist,",");
        // scorri e recupera le chiavi
        int x = 0;
        while( st.hasMoreTokens()) {
            keys_.add(x, st.nextToken().trim());
            x++;
        }
    }
}

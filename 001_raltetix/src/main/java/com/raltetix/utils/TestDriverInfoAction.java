/*
 * Diagnostic action that prints the database and driver metadata of the datasource named by the
 * request's "datasource" parameter to standard output. perform obtains a connection object from
 * DataSourcesManager and unwraps a Hibernate Session to its JDBC Connection or uses a Connection
 * directly. It then prints eight metadata values and hands the object back to the manager in a
 * finally block. Nothing is written to the response.
 */
package com.raltetix.utils;

import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.w3c.dom.Element;

public class TestDriverInfoAction extends Action{

    /**
     * Needs no configuration, so the element is ignored.
     */
    public void init(Element e){
    
    }

    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
        String datasourceName = request.getParameter("datasource");
        
        try {
            // If this lookup throws, the inner finally is never entered, so no close is attempted
            // and control goes straight to the outer catch.
            Object connectionObject = DataSourcesManager.getInstance().getConnectionObject(datasourceName);
            
            Connection connection;
            try {   
            	// Get a Session or a Connection
                if (connectionObject instanceof Session) {
                    Session session = (Session) connectionObject;
                    connection = session.connection();
                } else if (connectionObject instanceof Connection) {
                    connection = (Connection) connectionObject;
                } else throw new Exception("Unknown connection type "+connectionObject);
                    
                System.out.println("----------- Info for datasource "+datasourceName+" ------------");

                // Log the connection Information
                try { System.out.println("DatabaseMajorVersion: "+connection.getMetaData().getDatabaseMajorVersion()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                try { System.out.println("DatabaseMinorVersion: "+connection.getMetaData().getDatabaseMinorVersion()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                try { System.out.println("DatabaseProductName: "+connection.getMetaData().getDatabaseProductName()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                try { System.out.println("DatabaseProductVersion: "+connection.getMetaData().getDatabaseProductVersion()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                try { System.out.println("DriverName: "+connection.getMetaData().getDriverName()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                try { System.out.println("DriverVersion: "+connection.getMetaData().getDriverVersion()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                try { System.out.println("DriverMajorVersion: "+connection.getMetaData().getDriverMajorVersion()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                try { System.out.println("DriverMinorVersion: "+connection.getMetaData().getDriverMinorVersion()); } catch(SQLException exc) { System.out.println(exc.getMessage()); }
                
            } finally {
            	DataSourcesManager.getInstance().closeConnection(connectionObject);
            }
        }
        catch (Exception exc){
            exc.printStackTrace();
        }
        // Printed in every case, also after an error.
        System.out.println("----------------------------------------------------------");
    }

}

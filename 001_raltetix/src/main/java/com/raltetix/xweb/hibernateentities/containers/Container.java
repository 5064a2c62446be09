/*
 * Persists a container identified by a name and type key, together with an ordered list of
 * ContainerSchedule configurations. deleteContainers removes whole containers of one type by name,
 * and deleteConfigurations removes selected schedules from both the list and the Hibernate
 * session. getEnabledConfiguration walks the list in order and returns the first schedule that is
 * currently valid. Because of that, the order set through changePosition decides which schedule
 * wins when several are valid. Every persistence call uses the Session the caller passes in.
 */
package com.raltetix.xweb.hibernateentities.containers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class Container  implements Serializable 
{
   private static final long serialVersionUID = -531298959921259318L;
	private static Logger logger_ = Logger.getLogger(Container.class);
	private ContainerKey id_;
	List configurations_ = new ArrayList();
	public String getName() { return id_ != null ? id_.getName() : null; }
	/**
	 * newpos indexes the list after the removal, e.g. [A,B,C] with changePosition(0,2) becomes
	 * [B,C] and then [B,C,A]; an out-of-range index throws from the List.
	 */
	public void changePosition(int oldpos, int newpos)
	{
		ContainerSchedule conf = (ContainerSchedule)getConfigurations().remove(oldpos);
		getConfigurations().add(newpos, conf);
	}
 
	public List getConfigurations(){ return configurations_;}
	public void setConfigurations(List configurations) { configurations_ = configurations; }
	
	public int getConfigurationsNumber() { return getConfigurations().size();}
	
	/**
	 * A null or empty array does nothing, and names with no matching row are skipped; on a
	 * HibernateException, deletions already issued in the loop stay pending in the session.
	 */
	public static void deleteContainers(String[] names, Session session, String containerType) 
	{
		if ( (names != null) && (names.length != 0)) 
		{
			try 
			{
				for (int i = 0; i< names.length ; i++)	
				{
					ContainerKey id = new ContainerKey(names[i], containerType);
					Container container = (Container) session.get(Container.class, id);
					if (container != null)
					{
						
						session.delete(container);
						logger_.debug("Deleted container: " + container);
					}
				}
			}
			catch (HibernateException he) 
			{
				logger_.error("Errore nella cancellazione dei containers. Message: " + he.getMessage(), he);
				throw he;
			}
		}
	}

	/**
	 * Cancella le configurazioni dei contenitori indicate nell'array ids dalla lista delle configurazioni del contenitore e 
	 * dall'archivio persistente.
	 * @param ids array con le identita' interne delle configurazioni da cancellare
	 * @param session sessione Hibernate
	 * @throws Exception
	 */
	public void deleteConfigurations(String[] ids, Session session)  throws Exception {
		try {
			for (int i = 0; i< ids.length ; i++)	
			{
				// A non-numeric id throws NumberFormatException, which the generic catch logs and
				// rethrows; the schedule is dropped from the list before it is deleted.
				ContainerSchedule config = (ContainerSchedule)session.load(ContainerSchedule.class, Integer.valueOf(ids[i]));
				getConfigurations().remove(config);
				session.delete(config);
				logger_.debug("Deleted container configuration: " + config);
			}
		}
		catch (HibernateException he) {
			logger_.error("Errore nella cancellazione delle configurazioni dei container. Message: " + he.getMessage(), he);
			throw he;
		}
		catch (Exception e) {
			logger_.error("Errore nella cancellazione delle configurazioni dei container. Message: " + e.getMessage(), e);
			throw e;
		}
	}
	/**
	 * Ritorna, se esiste, la configurazione abilitata al momento della chiamata.
	 * @return la configurazione abilitata, <code>null</code> se non trovata
	 */
	public ContainerSchedule getEnabledConfiguration() {
		Iterator i  = getConfigurations().iterator();
		boolean found = false;
		ContainerSchedule config = null;
		// The found flag is needed because config keeps the last schedule examined, so for a list
		// holding only an invalid schedule the method returns null, not that schedule.
		while (i.hasNext() && !found) {
			config =  (ContainerSchedule)i.next();
			found = config.isValid();
		}
		return found ? config : null;
	}
	public ContainerKey getId()
	{
		return id_;
	}
	public void setId(ContainerKey id)
	{
		this.id_ = id;
	}
}

/*
 * Hibernate interceptor that DataSourcesManager gives to each session it opens. It forwards save,
 * dirty-flush and delete events to entities that implement DBActionsListener. For
 * EnhancedDbActionsListener entities, and for owners of changed persistent collections, it queues
 * callbacks. These run only after the transaction commits. The queue belongs to one interceptor,
 * and so to one session, and it is emptied after every completed transaction, whether committed or
 * not.
 */
package com.raltetix.xweb.initialization.initializers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.collection.AbstractPersistentCollection;
import org.hibernate.type.Type;

/**
 * Hibernate interceptor that forwards entity events to DBActionsListener
 * entities and runs the queued post-commit callbacks
 */
public class GeneralInterceptor extends EmptyInterceptor implements Serializable
{
	private static final long serialVersionUID = -778523994841916948L;

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private Session ownerSession_;
  
    /**
     * Deferred action that receives the finished transaction when it runs.
     */
    private interface CallbackTask
    {
      public void run(Transaction tx);
    }
    
    /**
     * Callbacks in event order, kept for the current transaction only; an unsynchronized list,
     * since a session is used by one thread at a time.
     */
    private List<CallbackTask> tasksOnCommit_ = new ArrayList<CallbackTask>();
	
/**
 * Wraps each previous value in a HibernateProperty that carries its name and index. The two arrays
 * must be parallel, a repeated name keeps its last entry, and a null previousState throws
 * NullPointerException as soon as propertyNames is non-empty.
 */
public Map<String, Object> getPropertiesMap(String[] propertyNames, Object[] previousState) {
		Map<String, Object> previousStateMap = new HashMap<String, Object>();
		for (int i = 0; i < propertyNames.length; i++) {
			HibernateProperty property = new HibernateProperty();
			property.setPreviousState(previousState[i]);
			property.setName(propertyNames[i]);
			property.setPropertyIndex(i);

			previousStateMap.put(propertyNames[i], property);
		}
		return previousStateMap;
	}

/**
 * Maps each property name straight to its raw previous value, without HibernateProperty wrapping.
 */
public Map<String, Object> getPropertiesMap(Object entity, String[] propertyNames, Object[] previousState) {
		Map<String, Object> previousStateMap = new HashMap<String, Object>();
		for (int i = 0; i < propertyNames.length; i++) {
			previousStateMap.put(propertyNames[i], previousState[i]);
		}
		return previousStateMap;
	}

/**
 * Following the Interceptor contract, the listener's onUpdate result tells Hibernate whether
 * currentState was changed. The same map object later reaches afterUpdateCompleted, so changes
 * onUpdate makes to it are visible there.
 */
public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) throws CallbackException {
		if (entity instanceof DBActionsListener) {
			final DBActionsListener actionsListener = (DBActionsListener) entity;

			final Map<String, Object> previousStateMap = getPropertiesMap(propertyNames, previousState);

			if (entity instanceof EnhancedDbActionsListener)
	      {
	        tasksOnCommit_.add(
	          new CallbackTask()
	          {
	            public void run(Transaction tx)
	            {
	              ((EnhancedDbActionsListener)entity).afterUpdateCompleted(
	                previousStateMap, tx
	              );
	            }
	          }
	        );
	      }
	      
			return actionsListener.onUpdate(previousStateMap);
		}
		return false;
	}

/**
 * The onSave result is handed to Hibernate as the "state modified" flag.
 */
public boolean onSave(Object entity, Serializable id, Object[] currentState, String[] propertyNames, Type[] types) throws CallbackException {
		if (entity instanceof DBActionsListener) {
			final DBActionsListener actionsListener = (DBActionsListener) entity;
      
      if (entity instanceof EnhancedDbActionsListener)
      {
        tasksOnCommit_.add(
          new CallbackTask()
          {
            public void run(Transaction tx)
            {
              ((EnhancedDbActionsListener)entity).afterSaveCompleted(tx);
            }
          }
        );
      }
			
			return actionsListener.onSave();
		}
		return false;
	}

/**
 * The Interceptor contract returns nothing from onDelete, so only the listener's side effects
 * matter.
 */
public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) throws CallbackException {
		if (entity instanceof DBActionsListener) {
			final DBActionsListener actionsListener = (DBActionsListener) entity;
      
      if (entity instanceof EnhancedDbActionsListener)
      {
        tasksOnCommit_.add(
          new CallbackTask()
          {
            public void run(Transaction tx)
            {
              ((EnhancedDbActionsListener)entity).afterDeleteCompleted(tx);
            }
          }
        );
      }
      
			actionsListener.onDelete();
		}
	}

  /**
   * Callbacks go to the collection's owner entity, not the collection; only
   * AbstractPersistentCollection exposes getOwner, so other collection types queue nothing.
   */
  @Override
  public void onCollectionRecreate (final Object collection, Serializable key)
    throws CallbackException
  {
    if (collection instanceof AbstractPersistentCollection)
    {
      final AbstractPersistentCollection apCollection = (
        (AbstractPersistentCollection)collection
      );
      final Object owner = apCollection.getOwner();
      
      if (owner instanceof EnhancedDbActionsListener)
      {
        tasksOnCommit_.add(
          new CallbackTask()
          {
            public void run(Transaction tx)
            {
              ((EnhancedDbActionsListener)owner).
                afterCollectionRecreationCompletion(apCollection, tx);
            }
          }
        );
      }
    }
    
    super.onCollectionRecreate(collection, key);
  }
  
  /**
   * Queues afterCollectionRemoveCompletion on the owner, with the same owner rules as
   * onCollectionRecreate.
   */
  @Override
  public void onCollectionRemove (
    final Object collection, Serializable key
  )
    throws CallbackException
  {
    if (collection instanceof AbstractPersistentCollection)
    {
      final AbstractPersistentCollection apCollection = (
        (AbstractPersistentCollection)collection
      );
      final Object owner = apCollection.getOwner();
      
      if (owner instanceof EnhancedDbActionsListener)
      {
        tasksOnCommit_.add(
          new CallbackTask()
          {
            public void run(Transaction tx)
            {
              ((EnhancedDbActionsListener)owner).
                afterCollectionRemoveCompletion(apCollection, tx);
            }
          }
        );
      }
    }
    
    super.onCollectionRecreate(collection, key);
  }
  
  /**
   * Queues afterCollectionUpdateCompletion on the owner, with the same owner rules as
   * onCollectionRecreate.
   */
  @Override
  public void onCollectionUpdate (
    final Object collection, Serializable key
  )
    throws CallbackException
  {
    if (collection instanceof AbstractPersistentCollection)
    {
      final AbstractPersistentCollection apCollection = (
        (AbstractPersistentCollection)collection
      );
      final Object owner = apCollection.getOwner();
      
      if (owner instanceof EnhancedDbActionsListener)
      {
        tasksOnCommit_.add(
          new CallbackTask()
          {
            public void run(Transaction tx)
            {
              ((EnhancedDbActionsListener)owner).
                afterCollectionUpdateCompletion(apCollection, tx);
            }
          }
        );
      }
    }
    
    super.onCollectionRecreate(collection, key);
  }
  
  /**
   * Example: saving A and then updating B before a commit runs afterSaveCompleted(A) and then
   * afterUpdateCompleted(B); after a rollback neither runs. The finally block empties the queue in
   * both cases. If a callback throws, the exception leaves the method after the queue is cleared,
   * and the super call is skipped.
   */
  @Override
  public void afterTransactionCompletion(Transaction tx)
  {
    try
    {
      if (tx.wasCommitted())
      {
        for (CallbackTask runnable : tasksOnCommit_)
        {
          runnable.run(tx);
        }
      }
    }
    finally
    {
      tasksOnCommit_.clear();
    }
    
    super.afterTransactionCompletion(tx);
  }

	public void setOwnerSession(Session ownerSession) {
		this.ownerSession_ = ownerSession;
	}

	public Session getOwnerSession() {
		return ownerSession_;
	}
}

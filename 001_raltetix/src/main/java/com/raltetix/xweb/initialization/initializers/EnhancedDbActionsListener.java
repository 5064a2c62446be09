package com.raltetix.xweb.initialization.initializers;

import java.util.Map;

import org.hibernate.Transaction;
import org.hibernate.collection.AbstractPersistentCollection;

/**
 * The base interface to enable hibernate interception on entities
 * in addition to the basic ones, it implements some post action callbacks
 *
 */
public interface EnhancedDbActionsListener extends DBActionsListener 
{
  /**
   * This method is called after a save operation on the entity
   * and will be executed after the transaction committed
   *
   * @param tx the current transaction
   */
  public void afterSaveCompleted(Transaction tx);

  /**
   * This method is called after an update operation on the entity
   * and will be executed after the transaction committed
   *
   * @param previousState a map containing the previous state of the object
   *
   * @param tx the current transaction
   */
  public void afterUpdateCompleted(Map previousState, Transaction tx);

  /**
   * This method is called after a delete operation on the entity
   * and will be executed after the transaction committed
   *
   * @param tx the current transaction
   */
  public void afterDeleteCompleted(Transaction tx);

  /**
   * This method is called after a recreate-collection operation on the entity
   * and will be executed after the transaction committed
   *
   * @param collection the Hibernate collection
   *
   * @param tx the current transaction
   */
  public void afterCollectionRecreationCompletion(
    AbstractPersistentCollection collection, Transaction tx
  );

  /**
   * This method is called after a remove-collection operation on the entity
   * and will be executed after the transaction committed
   *
   * @param collection the Hibernate collection
   *
   * @param tx the current transaction
   */
  public void afterCollectionRemoveCompletion(
    AbstractPersistentCollection collection, Transaction tx
  );

  /**
   * This method is called after an update-collection operation on the entity
   * and will be executed after the transaction committed
   *
   * @param collection the Hibernate collection
   *
   * @param tx the current transaction
   */
  public void afterCollectionUpdateCompletion(
    AbstractPersistentCollection collection, Transaction tx
  );
}

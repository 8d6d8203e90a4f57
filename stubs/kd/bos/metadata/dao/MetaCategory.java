/*
 * Stand-in for the platform's metadata kinds (kd.bos.metadata.dao.MetaCategory).
 */
package kd.bos.metadata.dao;

public enum MetaCategory {

    Entity
}

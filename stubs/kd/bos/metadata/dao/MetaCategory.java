// Stand-in for the platform's kinds of designed metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}

// Stand-in for the platform's entity type (kd.bos.dataentity.metadata).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    IDataEntityProperty getPrimaryKey();
}

// Stand-in for the platform's entity property (kd.bos.dataentity.metadata).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}

// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;


public class AdminDivisionProp extends FieldProp {

}

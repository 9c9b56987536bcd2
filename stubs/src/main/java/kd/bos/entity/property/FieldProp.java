// Stand-in for the host platform: a field of an entity, with its type and default from the metadata.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * One class serves every field kind in this stub, told apart by getFieldType, while the platform
 * has a subclass for each kind, such as DecimalProp or BasedataProp.
 */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String fieldType;
    private final Object defValue;
    private final String refEntity;
    private final String typeField;
    private final DynamicObjectType parent;

    public FieldProp(String name, String fieldType, Object defValue, String refEntity, String typeField,
            DynamicObjectType parent) {
        this.name = name;
        this.fieldType = fieldType;
        this.refEntity = refEntity;
        this.typeField = typeField;
        this.parent = parent;
        this.defValue = convert(defValue);
    }

    /**
     * The value in the field's type: decimals as BigDecimal (0 for none), booleans, texts ("" for
     * none), integers (numbers, ids among them, kept as given).
     */
    public Object convert(Object value) {
        switch (fieldType) {
            case "decimal":
                return value == null ? BigDecimal.ZERO
                        : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return value == null ? 0
                        : value instanceof Number ? value : Integer.valueOf(new BigDecimal(value.toString()).intValue());
            case "boolean":
                return value instanceof Boolean ? value : value != null && Boolean.parseBoolean(value.toString());
            case "text":
                return value == null ? "" : value.toString();
            default:
                return value;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public Object getDefValue() {
        return defValue;
    }

    /** text, decimal, integer, boolean, date, basedata or owner. */
    public String getFieldType() {
        return fieldType;
    }

    /** The entity a base-data field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** For an owner field: the field whose value names the owner's entity. */
    public String getTypeField() {
        return typeField;
    }

    public boolean isReference() {
        return "basedata".equals(fieldType) || "owner".equals(fieldType);
    }
}

// Stand-in for the host platform: a check an operation runs on its bills before it acts. The
// operation runtime hands it the bills, the entity key, the option and the validation settings, and
// reads back the error messages per bill.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private OperateOption option;
    private Map<String, Object> validation;
    private final List<Object[]> errors = new ArrayList<>();

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** Called by the operation runtime before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, OperateOption option,
            Map<String, Object> validation) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.option = option;
        this.validation = validation;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        // The level argument is dropped in this stub, so the messages read back carry no level;
        // the platform's validator keeps each message's level with it.
        errors.add(new Object[] {dataEntity, message});
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** The messages added, each as {ExtendedDataEntity, String}. */
    public List<Object[]> getErrors() {
        return errors;
    }
}

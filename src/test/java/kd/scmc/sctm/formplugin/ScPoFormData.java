/*
 * Builds the base data of the order-form tests and opens a filled order on it. Every field saves
 * its record through Fixture.save as it is initialised, in the order declared, so a field can
 * refer only to records declared above it. The constructor body runs after all of them and adds
 * the component's bag conversion. create() must be the only way in, because it empties the store
 * before any of these saves run. openOrder then drives a new sctm_scpo form with these records,
 * and pk and num turn loaded values into plain values that assertions can compare.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.runtime.BillForm;
import kd.scmc.sctm.Fixture;

/** The base data of the order-form tests, saved into a fresh store, and an order opened on it. */
public final class ScPoFormData {
    /**
     * pcs and bag take whole quantities (precision 0), while kg keeps two decimals.
     */
    public final DynamicObject pcs = unit("pcs", 0);
    public final DynamicObject kg = unit("kg", 2);
    public final DynamicObject bag = unit("bag", 0);
    /**
     * The owner comes before org because org's defaultowner refers to it, and a later field would
     * still be null here.
     */
    public final DynamicObject owner = Fixture.save("bos_org", "number", "O2", "name", "Company", "fisaccounting", true);
    public final DynamicObject org = Fixture.save("bos_org", "number", "O1", "name", "Plant", "fisinventory", true,
            "fisaccounting", true, "defaultowner", owner);
    /** The product's master (base unit pcs) and the material the order rows pick. */
    public final DynamicObject product = Fixture.save("bd_material", "number", "P1", "baseunit", pcs);
    /**
     * productMat has the same number P1 as product but points at it through masterid, so order
     * rows can pick a material whose master carries the base unit pcs.
     */
    public final DynamicObject productMat = Fixture.save("bd_material", "number", "P1", "masterid", product);
    /** A component (a master of itself) in kg; 1 bag = 25 kg. */
    public final DynamicObject comp = Fixture.save("bd_material", "number", "C1", "baseunit", kg, "status", "C",
            "enable", "1");
    /**
     * The two line types differ only in serviceattribute, "1" for goods and "2" for expense.
     */
    public final DynamicObject goods = Fixture.save("bd_linetype", "number", "010", "serviceattribute", "1");
    public final DynamicObject expense = Fixture.save("bd_linetype", "number", "020", "serviceattribute", "2");
    /** The product's default BOM. */
    public final DynamicObject bom = Fixture.save("bd_scbom", "number", "BOM1", "material", product, "status", "C",
            "enable", "1", "isdefault", true);

    /**
     * The body runs after every field initialiser, so comp and bag are already saved when the
     * conversion refers to them.
     */
    private ScPoFormData() {
        Fixture.save("bd_measureunitconv", "material", comp, "unit", bag, "numerator", new BigDecimal(25),
                "denominator", BigDecimal.ONE);
    }

    /** Resets the store and saves the data. */
    public static ScPoFormData create() {
        // Without the reset, the records of an earlier test would stay and the numbers saved below
        // would exist twice.
        Fixture.reset();
        return new ScPoFormData();
    }

    private static DynamicObject unit(String number, int precision) {
        return Fixture.save("bd_measureunits", "number", number, "name", number, "precision", precision);
    }

    /**
     * A new order of the org, as a user fills it: one goods row of the product (10 pcs) with one issue
     * row of the component at usage 2/1 (20 kg).
     */
    public BillForm openOrder() {
        BillForm form = BillForm.openNew("sctm_scpo");
        IDataModel model = form.getModel();
        // Values go in one at a time through the model, with the org before any row, in the order
        // a user would enter them.
        model.setValue("org", org.getPkValue());
        form.addRow("billentry");
        model.setValue("linetype", goods.getPkValue(), 0);
        model.setValue("material", productMat.getPkValue(), 0);
        model.setValue("unit", pcs.getPkValue(), 0);
        model.setValue("baseunit", pcs.getPkValue(), 0);
        // With unit and base unit both pcs, the 10 entered is also the row's base quantity.
        model.setValue("qty", 10, 0);
        // The issue row is added under the selected goods row, and the index 0 below then
        // addresses that new issue row.
        form.selectRows("billentry", 0);
        form.clickItem("addrow_sub");
        model.setValue("submaterial", comp.getPkValue(), 0);
        model.setValue("qtynumerator", 2, 0);
        return form;
    }

    /** The pk of a base-data value, or null. */
    public static Object pk(Object value) {
        // A null passes through unchanged so that an empty reference can be checked with
        // assertNull; any other value must be a DynamicObject, or the cast throws.
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /** The decimal as plain text without trailing zeros, e.g. "24.2". */
    public static String num(Object value) {
        // The value must be a non-null BigDecimal. Stripping drops the scale, so 24.200 gives
        // "24.2", and toPlainString turns 1E+2 into "100" rather than scientific notation.
        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }
}

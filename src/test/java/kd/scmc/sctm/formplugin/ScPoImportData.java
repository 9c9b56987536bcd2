/*
 * Builds the base data of the import tests: currencies and a rate table, orgs, users, line and
 * business types, bill types, units, materials, a pay condition, suppliers, and a purchase group
 * with its operator. The fields save their records in the order declared, so each can refer to
 * those above it. The constructor adds records that the source bills name only by number, plus the
 * permission, rate and conversion rows. create() must reset the store before any of these saves
 * run. order() returns a fresh source bill as nested maps that name base data by number, and tests
 * change it to vary or break one rule; map, ref and row build and reach into such maps.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sctm.Fixture;

/** The base data of the import tests, saved into a fresh store for the logged-in user U1, and source bills. */
public final class ScPoImportData {
    /**
     * Both currencies keep two decimals for amounts, so the row amounts below round to cents.
     */
    public final DynamicObject cny = Fixture.save("bd_currency", "number", "CNY", "amtprecision", 2);
    public final DynamicObject usd = Fixture.save("bd_currency", "number", "USD", "amtprecision", 2);
    public final DynamicObject rates = Fixture.save("bd_exratetable", "number", "T1");
    /**
     * The company is the accounting org holding the base currency CNY and the rate table T1. O1
     * below is its child and also takes it as default owner, so the import fills currency, rate
     * table and owner from here.
     */
    public final DynamicObject company = Fixture.save("bos_org", "number", "C1", "fisaccounting", true,
            "basecurrency", cny, "exratetable", rates);
    public final DynamicObject org = Fixture.save("bos_org", "number", "O1", "parent", company,
            "defaultowner", company);
    /**
     * No permission row is saved for O9, and SX below is created by it.
     */
    public final DynamicObject otherOrg = Fixture.save("bos_org", "number", "O9");
    public final DynamicObject dept = Fixture.save("bos_org", "number", "D1");
    /**
     * Setting id to the current request user's id makes this saved user the logged-in one, so the
     * permission row saved in the constructor applies to it.
     */
    public final DynamicObject user = Fixture.save("bos_user", "id", RequestContext.get().getCurrUserId(),
            "number", "U1");
    /** The user behind the operator OP1, of department D1. */
    public final DynamicObject clerk = Fixture.save("bos_user", "number", "U2", "dept", dept);
    /**
     * goods is the default line type of BZ1, which the import puts on rows that name none.
     */
    public final DynamicObject goods = Fixture.save("bd_linetype", "number", "010", "serviceattribute", "1");
    public final DynamicObject bizType = Fixture.save("bd_biztype", "number", "BZ1", "defaultlinetype", goods,
            "bizcategory", Fixture.save("bd_bizcategory", "number", "STD"));
    /**
     * The form is looked up by entity number; BT1 belongs to sctm_scpo and BTX to sctm_xscpo, so a
     * source naming BTX is refused.
     */
    public final DynamicObject billType = Fixture.save("bos_billtype", "number", "BT1",
            "billformid", form("sctm_scpo"));
    public final DynamicObject pcs = unit("pcs");
    public final DynamicObject box = unit("box");
    public final DynamicObject master = Fixture.save("bd_material", "number", "M0", "name", "Widget", "baseunit", pcs);
    /**
     * The pay condition's rows are 30 % (prepay) and 70 %, so an order total of 203.4 splits into
     * 61.02 and 142.38.
     */
    public final DynamicObject payCond = Fixture.save("bd_paycondition", "number", "PC1", "orderbill", true,
            "entry", payRows());
    /**
     * S2's bizfunction list lacks "1". S1 names S2 as its delivering supplier, so the import fills
     * providersupplier with S2.
     */
    public final DynamicObject supplier2 = Fixture.save("bd_supplier", "number", "S2", "bizfunction", "2,3,4");
    public final DynamicObject supplier = Fixture.save("bd_supplier", "number", "S1", "bizfunction", "1,2,3,4",
            "deliversupplierid", supplier2, "paycond", payCond);
    /**
     * SV's list has only "1", so it is refused as a providing supplier; as an ordering supplier it
     * has enablevmi set, which S1 lacks.
     */
    public final DynamicObject vmiSupplier = Fixture.save("bd_supplier", "number", "SV", "bizfunction", "1",
            "enablevmi", true);
    /**
     * members() reads clerk, so clerk must be declared above this field.
     */
    public final DynamicObject group = Fixture.save("bd_operatorgroup", "number", "G1", "operatorgrouptype", "CGZ",
            "entryentity", members());
    /** The operator OP1: user U2 as member of G1 (its id is the member row's). */
    public final DynamicObject operator = Fixture.save("bd_operator", "id", member().getPkValue(),
            "operatornumber", "OP1", "operatorid", clerk, "operatorgroup", group);

    private ScPoImportData() {
        // The view grant covers O1 only, which is why a source naming O9 is refused.
        Fixture.save("perm_userorg", "user", user, "org", org, "viewtype", "02");
        Fixture.save("pm_billtypeparameter", "billtype", billType, "biztype", bizType);
        // BZV's category is VMI; a source that names it with S1 is refused, and with SV the
        // supplier becomes every row's owner.
        Fixture.save("bd_biztype", "number", "BZV", "defaultlinetype", goods,
                "bizcategory", Fixture.save("bd_bizcategory", "number", "VMI"));
        // Line type 020 is named only by number, in the source that pairs it with hand-entered
        // feeding.
        Fixture.save("bd_linetype", "number", "020", "serviceattribute", "2");
        Fixture.save("bd_material", "number", "C1", "baseunit", pcs);
        Fixture.save("bos_billtype", "number", "BTX", "billformid", form("sctm_xscpo"));
        // The rate is effective from the epoch, so it applies on any order date: one USD gives 7.1
        // CNY, type A.
        Fixture.save("bd_exrate", "exratetable", rates, "fromcurrency", usd, "tocurrency", cny, "rate",
                new BigDecimal("7.1"), "exchangetype", "A", "effectdate", new Date(0));
        // M1 takes its name Widget and base unit pcs from master M0; the conversion is kept on the
        // master, so 2 box of M1 give 2 × 12 = 24 pcs.
        Fixture.save("bd_material", "number", "M1", "masterid", master, "purchaseunit", pcs);
        Fixture.save("bd_measureunitconv", "material", master, "unit", box, "numerator", new BigDecimal(12),
                "denominator", BigDecimal.ONE);
        Fixture.save("bd_taxrate", "number", "T13", "taxrate", new BigDecimal(13));
        // SX is created by O9, so it is outside O1's use scope.
        Fixture.save("bd_supplier", "number", "SX", "bizfunction", "1", "createorg", otherOrg);
    }

    /** Resets the store and saves the data. */
    public static ScPoImportData create() {
        Fixture.reset();
        return new ScPoImportData();
    }

    /**
     * A source order of O1 and BT1 from S1 by operator OP1, paid by credit in USD, with one goods row:
     * 2 box of M1 at 113 with tax (13 %), 10 % off, receive rates 10 / 5, fed by hand with 2 C1 a piece.
     */
    public static Map<String, Object> order() {
        // Each call builds new maps, so one test's changes never reach another source.
        Map<String, Object> issue = map("submaterial", ref("C1"), "subunit", ref("pcs"), "subdeliverorg", ref("O1"),
                "qtynumerator", 2);
        // The numbers trace as follows: 2 × 113 = 226 and 10 % off gives 203.4, or 180 plus 23.4
        // tax at 13 %, or 1444.14 at 7.1. On base qty 24 the receive limits are 24 × 1.10 = 26.4
        // and 24 × 0.95 = 22.8.
        Map<String, Object> row = map("material", ref("M1"), "unit", ref("box"), "qty", 2, "priceandtax", 113,
                "taxrateid", ref("T13"), "discounttype", "A", "discountrate", 10, "iscontrolqty", true,
                "receiverateup", 10, "receiveratedown", 5, "subtype", "1",
                "billentry_sub", new ArrayList<>(List.of(issue)));
        return map("org", ref("O1"), "billtype", ref("BT1"), "supplier", ref("S1"),
                "operator", map("operatornumber", "OP1"), "paymode", "CREDIT", "settlecurrency", ref("USD"),
                "billentry", new ArrayList<>(List.of(row)));
    }

    /** The first row of the source bill. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> row(Map<String, Object> bill) {
        // The cast is unchecked, and the call throws if billentry is missing or empty.
        return ((List<Map<String, Object>>) bill.get("billentry")).get(0);
    }

    /** A mutable map of the key/value pairs. */
    public static Map<String, Object> map(Object... keyValues) {
        // Keys sit at even positions and must be Strings. An odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value. HashMap allows
        // null values.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Base data named by its number. */
    public static Map<String, Object> ref(String number) {
        return map("number", number);
    }

    private DynamicObject member() {
        // The first row is the only one members() adds.
        return group.getDynamicObjectCollection("entryentity").get(0);
    }

    private DynamicObjectCollection members() {
        // The collection is built by hand with a bare entry type and no parent, then saved as the
        // group's entryentity value.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entryentity", false), null);
        DynamicObject op1 = rows.addNew();
        op1.set("operatornumber", "OP1");
        op1.set("operatorid", clerk);
        return rows;
    }

    private static DynamicObjectCollection payRows() {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entry", false), null);
        // addNew returns the new row, which is then reached again as get(0) to mark it prepay.
        rows.addNew().set("payrate", new BigDecimal(30));
        rows.get(0).set("isprepay", true);
        rows.addNew().set("payrate", new BigDecimal(70));
        return rows;
    }

    private static DynamicObject unit(String number) {
        // Every unit here is whole (precision 0), so base quantities come out as integers, such as
        // 24.
        return Fixture.save("bd_measureunits", "number", number, "name", number, "precision", 0);
    }

    private static DynamicObject form(String entity) {
        // The form record comes from the cache and is matched by its entity number.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                new QFilter("number", "=", entity).toArray());
    }
}

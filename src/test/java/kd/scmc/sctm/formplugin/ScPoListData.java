/*
 * Builds the data of the order-list tests: the logged-in user with permission on O1 and O2, plus
 * component C1. order() assembles an order with its rows and saves it in one call. group() saves a
 * purchase group and one operator per member, and rowId reads a saved row's pk. create() must
 * reset the store before the fields' saves run.
 */
package kd.scmc.sctm.formplugin;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.Fixture;

/** The data of the order-list tests: the logged-in user U1 with permission on orgs O1 and O2, and orders. */
public final class ScPoListData {
    /**
     * The id is the current request user's, so the list applies this user's permissions.
     */
    public final DynamicObject user = Fixture.save("bos_user", "id", RequestContext.get().getCurrUserId(),
            "number", "U1");
    public final DynamicObject org = Fixture.save("bos_org", "number", "O1");
    public final DynamicObject org2 = Fixture.save("bos_org", "number", "O2");
    public final DynamicObject comp = Fixture.save("bd_material", "number", "C1");

    private ScPoListData() {
        Fixture.save("perm_userorg", "user", user, "org", org, "viewtype", "02");
        Fixture.save("perm_userorg", "user", user, "org", org2, "viewtype", "02");
    }

    /** Resets the store and saves the data. */
    public static ScPoListData create() {
        Fixture.reset();
        return new ScPoListData();
    }

    /**
     * Saves an order of the org in the status with a prepay row and, per feed type given, a row
     * (issue row of C1, 5 a piece, for rows that take materials).
     */
    public DynamicObject order(DynamicObject orderOrg, String status, String... subTypes) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        order.set("org", orderOrg);
        order.set("billstatus", status);
        for (String subType : subTypes) {
            // Each feed type adds one row of qty 10 in argument order, so rowId index n is the row
            // of the nth argument.
            DynamicObject row = Fixture.row(order, "billentry", "qty", BigDecimal.TEN, "subtype", subType);
            // Rows of feed type "3" get no issue row; the others get one issue row of C1, qty 5,
            // issued from the order's own org.
            if (!"3".equals(subType)) {
                Fixture.row(row, "billentry_sub", "submaterial", comp, "subqty", new BigDecimal(5),
                        "subdeliverorg", orderOrg);
            }
        }
        // Every order has one prepay row, even with no goods rows.
        Fixture.row(order, "billentry_pay", "isprepay", true);
        // Saving gives the order and its rows their pks, which callers and rowId read.
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    /** Saves a purchase group with a member row (and its operator) for each user and returns it. */
    public static DynamicObject group(String number, DynamicObject... users) {
        DynamicObjectCollection members = new DynamicObjectCollection(new DynamicObjectType("entryentity", false),
                null);
        for (DynamicObject member : users) {
            // One member row is added per user, in argument order.
            members.addNew().set("operatorid", member);
        }
        DynamicObject group = Fixture.save("bd_operatorgroup", "number", number, "operatorgrouptype", "CGZ",
                "entryentity", members);
        // After the group is saved, each member gets an operator whose id is its member row's pk,
        // so an order can name its operator by that row id.
        for (DynamicObject member : members) {
            Fixture.save("bd_operator", "id", member.getPkValue(), "operatorid", member.get("operatorid"),
                    "operatorgroup", group);
        }
        return group;
    }

    /** The id of a row of the order's entry. */
    public static Object rowId(DynamicObject order, String entry, int index) {
        // The call throws if the entry has no row at that index.
        return order.getDynamicObjectCollection(entry).get(index).getPkValue();
    }
}

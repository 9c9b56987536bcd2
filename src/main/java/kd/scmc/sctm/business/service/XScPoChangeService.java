/*
 * Describes three editable entries of the bill to the base change service. For each entry it gives
 * the toolbar, the add, delete and modify buttons, the change-type field and the source-id field
 * used on that entry.
 */
package kd.scmc.sctm.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

public class XScPoChangeService extends XBillChangeService {

	public Map<String, Map<String, String>> getXBillEntryAndOp() {
		Map<String, Map<String, String>> result = new HashMap<>();
		Map<String, String> billEntry = new HashMap<>();
		billEntry.put("entity", "billentry");
		billEntry.put("entry_toolbar", "tbmainentry");
		billEntry.put("btn_add", "addrow");
		billEntry.put("btn_delete", "deleterow");
		billEntry.put("btn_modify", "modifyrow");
		billEntry.put("changetype", "entrychangetype");
		billEntry.put("srcid", "entrysrcid");
		// A null result is treated like false, so "rowcancel" is added only to the material entry
		// and only when the check on "sctm_xscpo" is true.
		Boolean rowCancel = ChangeModelHelper.isRowCancel("sctm_xscpo");
		if (rowCancel!=null && rowCancel) {
			billEntry.put("rowcancel", "false");
		}
		// The outer map is keyed by each inner map's own "entity" value.
		result.put(billEntry.get("entity"), billEntry);
		
		
		Map<String, String> payEntry = new HashMap<>();
		payEntry.put("entity", "billentry_pay");
		payEntry.put("entry_toolbar", "toolbar_pay");
		payEntry.put("btn_add", "addrow_pay");
		payEntry.put("btn_delete", "deleterow_pay");
		payEntry.put("btn_modify", "modifyrow_pay");
		payEntry.put("changetype", "payentrychangetype");
		payEntry.put("srcid", "payentrysrcid");
		result.put(payEntry.get("entity"), payEntry);
		
		Map<String, String> subEntry = new HashMap<>();
		subEntry.put("entity", "billentry_sub");
		subEntry.put("entry_toolbar", "toolbar_sub");
		subEntry.put("btn_add", "addrow_sub");
		subEntry.put("btn_delete", "deleterow_sub");
		subEntry.put("btn_modify", "modifyrow_sub");
		subEntry.put("changetype", "subentrychangetype");
		subEntry.put("srcid", "subentrysrcid");
		result.put(subEntry.get("entity"), subEntry);
		// New maps are built on every call.
		return result;
	}
}

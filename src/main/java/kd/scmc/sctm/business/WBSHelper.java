/*
 * Keeps a row's project in step with its WBS on a form. changeProjectWithWBS copies the project
 * held by a chosen WBS object into the row. While it does so, a page-cache flag lets other code
 * ask isWbsTriggeredProjectChange whether the project change came from the WBS.
 */
package kd.scmc.sctm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * WBS 工具
 * 
 */
public class WBSHelper {
	private static final String STOP_CLEAR_WBS = "stopClearWBS";

	/**
	 * 是否是WBS触发项目变动
	 * @param view
	 * @return
	 */
	public static boolean isWbsTriggeredProjectChange(IFormView view) {
		// Only the exact string "true" counts, so a missing cache entry gives false.
		return "true".equals(view.getPageCache().get(STOP_CLEAR_WBS));
	}
	/**
	 * 清空WBS
	 * @param rowIndex
	 * @param view
	 * @param wbsKey
	 */
	public static void clearWBS(int rowIndex, IFormView view,String wbsKey) {
		IDataModel model =view.getModel();
		IDataEntityProperty wbsProperty = model.getDataEntityType().findProperty(wbsKey);
		// Forms whose entity has no such field are left untouched.
		if (wbsProperty == null) {
			return;
		}
		model.setValue(wbsKey, null, rowIndex);
		view.updateView(wbsKey, rowIndex);
	}
	/**
	 * 通过WBS修改项目
	 * @param newValue
	 * @param rowIndex
	 * @param view
	 * @param projectKey
	 */
	public static void changeProjectWithWBS(Object newValue, int rowIndex, IFormView view,String projectKey) {
		IDataModel model=view.getModel();
		if (model.getDataEntityType().findProperty(projectKey) == null) {
			return;
		}
		if (newValue == null) {
			return;
		}
		DynamicObject wbs = (DynamicObject) newValue;
		// A WBS object with no project leaves the row's project as it is.
		if (wbs.get("project") == null) {
			return;
		}
		DynamicObject project = wbs.getDynamicObject("project");
		// The flag is set before setValue so that anything run during that call sees the change as
		// WBS-triggered. The finally removes it even if setValue throws.
		view.getPageCache().put(STOP_CLEAR_WBS, "true");
		try {
			model.setValue(projectKey, project, rowIndex);
		} finally {
			view.getPageCache().remove(STOP_CLEAR_WBS);
		}
		view.updateView(projectKey, rowIndex);
		// Also refreshes the key with "name" appended, e.g. "project" gives "projectname".
		view.updateView(projectKey+"name", rowIndex);
	}
}

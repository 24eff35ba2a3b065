/*
 * Carries one table's export request: the table node to read, the SQL condition that selects its
 * rows, and the loaded record those rows belong to. An interceptor can change these through the
 * setters before the statements are generated.
 */
package kd.epm.epbs.business.multilingual;

import kd.bos.dataentity.entity.DynamicObject;

public class KsqlHandlerModel {

		private TableTree tableTree;
		
		private String where;
		
		private DynamicObject dy;
		/**
		 * Stays false with the three-argument constructor; the builder passes true when it builds
		 * the model for the `_l` locale table of a multilingual field.
		 */
		private boolean isMuliLang;
		public KsqlHandlerModel(TableTree tableTree, String where, DynamicObject dy) {
			super();
			this.tableTree = tableTree;
			this.where = where;
			this.dy = dy;
		}
		
		
		public KsqlHandlerModel(TableTree tableTree, String where, DynamicObject dy, boolean isMuliLang) {
			super();
			this.tableTree = tableTree;
			this.where = where;
			this.dy = dy;
			this.isMuliLang = isMuliLang;
		}


		public TableTree getTableTree() {
			return tableTree;
		}
		public void setTableTree(TableTree tableTree) {
			this.tableTree = tableTree;
		}
		public String getWhere() {
			return where;
		}
		public void setWhere(String where) {
			this.where = where;
		}
		public DynamicObject getDy() {
			return dy;
		}
		public void setDy(DynamicObject dy) {
			this.dy = dy;
		}
		
		public boolean isMuliLang() {
			return isMuliLang;
		}
	}

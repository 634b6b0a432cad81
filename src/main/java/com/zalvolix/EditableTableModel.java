package com.zalvolix;

import javax.swing.table.DefaultTableModel;

/** A table model with the given columns and no rows, for the server tables to fill. */
class EditableTableModel extends DefaultTableModel {

    EditableTableModel(String[] columns) {
        super(columns, 0);
    }
}

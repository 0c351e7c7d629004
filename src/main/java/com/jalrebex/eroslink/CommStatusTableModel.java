/*
 * Swing table model with one CommPortInfo per row and five fixed columns. The column order in
 * getValueAt matches the headers in getColumnName. Rows can only be appended, through addRow.
 */
package com.jalrebex.eroslink;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class CommStatusTableModel extends AbstractTableModel {

    /**
     * Only CommPortInfo objects belong here, because getValueAt casts each row to that type.
     */
    ArrayList rows = new ArrayList();
    
    public int getColumnCount() {
        return 5;
    }

    public Object getValueAt(int row, int col) {
        CommPortInfo info = (CommPortInfo)this.rows.get(row);
        switch (col){
            case 0:
                return info.getName();
            case 1:
                return info.getType();
            case 2:
                return info.getOwner();
            case 3:
                return info.getSent();
            case 4:
                return info.getReceived();
            // A column index outside 0–4 yields null.
            default:
                return null;
        }
    }

    public String getColumnName(int columnIndex){
        switch (columnIndex){
            case 0:
                return "Name";
            case 1:
                return "Type";
            case 2:
                return "Owner";
            case 3:
                return "Sent";
            case 4:
                return "Received";
            default:
                return null;
        }
    }
    
    public int getRowCount() {
        return this.rows.size();
    }
    
    public void addRow(CommPortInfo info){
        this.rows.add(info);
        // The new row is always last, so adding a third row fires an insert for index 2 alone.
        this.fireTableRowsInserted(this.getRowCount()-1, this.getRowCount()-1);
    }
}

package com.jalrebex.eroslink;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class CommStatusTableModel extends AbstractTableModel {

    ArrayList rows = new ArrayList();
    
    /**
     * Five fixed columns, whose indexes must stay aligned between getValueAt and getColumnName.
     */
    public int getColumnCount() {
        return 5;
    }

    public Object getValueAt(int row, int col) {
        CommPortInfo row1 = (CommPortInfo)this.rows.get(row);
        switch (col){
            case 0:
                return row1.getName();
            case 1:
                return row1.getType();
            case 2:
                return row1.getOwner();
            case 3:
                return row1.getSent();
            case 4:
                return row1.getReceived();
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
    
    /**
     * Rows are only appended, and the insert event names the new last index.
     */
    public void addRow(CommPortInfo info){
        this.rows.add(info);
        this.fireTableRowsInserted(this.getRowCount()-1, this.getRowCount()-1);
    }
}

package com.jalrebex.eroslink;

import java.util.EventListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * ComboBoxModel view over a ListModel. Size and elements are always read from the source at call
 * time. This class adds only a selection, which does not have to be one of the elements.
 */
public class ReferenceComboBoxModel implements ComboBoxModel {

    /** Source model from which the data is read and written */
    private ListModel source;
    /** Currently selected element; initialized to be null for no selection */
    private Object selectedItem = null;

    /** Listener on the source list */
    private final ListDataListener dataListener =
            new ListDataListener() {

                /** Owner instance */
                private final ReferenceComboBoxModel owner =
                        ReferenceComboBoxModel.this;

                // Source events are re-fired with this model as their source, keeping the same
                // type and indices. Combo box listeners therefore see them as coming from this
                // model.
                public void intervalAdded(final ListDataEvent e) {
                    owner.fireIntervalAdded(owner,
                            e.getIndex0(), e.getIndex1());
                } // intervalAdded(..)

                public void intervalRemoved(final ListDataEvent e) {
                    owner.fireIntervalRemoved(owner,
                            e.getIndex0(), e.getIndex1());
                } // intervalRemoved(..)

                public void contentsChanged(final ListDataEvent e) {
                    owner.fireContentsChanged(owner,
                            e.getIndex0(), e.getIndex1());
                } // contentsChanged(..)

            }; // ListDataListener

    /** Unused */
    DefaultComboBoxModel d;

    /** Utility field holding list of ListDataListeners */
    private EventListenerList listenerList =
            new EventListenerList();


    /**
     *  Constructs a combo box model backed by the given list model.
     */
    public ReferenceComboBoxModel(final ListModel model) {
        // Stored by reference, not copied, so later changes to the list show through here.
        source = model;
    } // ReferenceComboBoxModel()


    public void setSelectedItem( final Object anObject ) {
        // No comparison with the current selection or with the list. Every call fires an event,
        // even for the same item.
        selectedItem = anObject;
        // Indices -1, -1 are the Swing convention for a selection change rather than an element
        // change.
        fireContentsChanged(this, -1, -1);
    } // setSelectedItem(..)

    public Object getSelectedItem() {
        return selectedItem;
    } // getSelectedItem()

    public int getSize() {
        return source.getSize() ;
    } // getSize()

    public Object getElementAt( final int ii ) {
        // The valid index range is whatever the source accepts.
        return source.getElementAt(ii);
    } // getElementAt(..)

    public void addListDataListener( final ListDataListener l ) {
        // one forwarding listener on the source serves all clients
        if (listenerList.getListenerCount() == 0)
            source.addListDataListener(dataListener);
        // Duplicates are kept, so a listener added twice is notified twice.
        listenerList.add(ListDataListener.class, l);
    } // addListDataListener(..)

    public void removeListDataListener( final ListDataListener l ) {
        // Each call drops one registration. The forwarding listener stays attached to the source
        // only while this model has at least one client.
        listenerList.remove(ListDataListener.class, l);
        if (listenerList.getListenerCount() == 0)
            source.removeListDataListener(dataListener);
    } // removeListDataListener(..)

    /*
     * Notify all listeners that have registered interest for
     * notification on this event type.  The event instance
     * is lazily created using the parameters passed into
     * the fire method.
     */
    private void fireContentsChanged(final Object source,
            final int index0,
            final int index1
            ) {
        // Guaranteed to return a non-null array
        final EventListener[] listeners = listenerList.getListeners(ListDataListener.class);

        // Process the listeners last to first, notifying
        // those that are interested in this event
        ListDataEvent e = null;
        for (int i = listeners.length-1; i>=0; i-=1) {
            // Lazily create the event:
            if (e == null) {
                e = new ListDataEvent(source, ListDataEvent.CONTENTS_CHANGED,
                        index0, index1);
            }
            ((ListDataListener)listeners[i]).contentsChanged(e);
        }
    } // fireContentsChanged(..)

    /*
     * Notify all listeners that have registered interest for
     * notification on this event type.  The event instance
     * is lazily created using the parameters passed into
     * the fire method.
     */
    private void fireIntervalAdded(final Object source,
            final int index0,
            final int index1
            ) {
        // Guaranteed to return a non-null array
        final EventListener[] listeners = listenerList.getListeners(ListDataListener.class);
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ListDataEvent e = null;
        for (int i = listeners.length-1; i>=0; i-=1) {
            // Lazily create the event:
            if (e == null) {
                e = new ListDataEvent(source, ListDataEvent.INTERVAL_ADDED,
                        index0, index1);
            }
            ((ListDataListener)listeners[i]).intervalAdded(e);
        }
    } // fireIntervalAdded(..)

    /*
     * Notify all listeners that have registered interest for
     * notification on this event type.  The event instance
     * is lazily created using the parameters passed into
     * the fire method.
     */
    private void fireIntervalRemoved(final Object source,
            final int index0,
            final int index1
            ) {
        // Guaranteed to return a non-null array
        final EventListener[] listeners = listenerList.getListeners(ListDataListener.class);
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ListDataEvent e = null;
        for (int i = listeners.length-1; i>=0; i-=1) {
            // Lazily create the event:
            if (e == null) {
                e = new ListDataEvent(source, ListDataEvent.INTERVAL_REMOVED,
                        index0, index1);
            }
            ((ListDataListener)listeners[i]).intervalRemoved(e);
        }
    } // fireIntervalRemoved(..)

} // ReferenceComboBoxModel

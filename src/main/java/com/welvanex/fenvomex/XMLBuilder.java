/*
 * Builds XML text in a StringBuilder from calls made in document order. startElement leaves its
 * opening tag unclosed so writeAttribute can add attributes to it; the next startElement,
 * writeElement or endElement first closes it with ">". A list of open element names serves as a
 * stack for endElement. Example, for names and values that escaping leaves unchanged:
 * startElement("Row"), writeAttribute("id","7"), writeElement("Name","A"), endElement() gives <Row
 * id="7"><Name>A</Name></Row>.
 */
package com.welvanex.fenvomex;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class XMLBuilder {
    public StringBuilder doc;
    private ArrayList<String> lsElementQueue;
    /**
     * True when nothing is pending; false while an opening tag still waits for its ">".
     */
    private boolean bTagClosed;

    public XMLBuilder() {
        this.doc = new StringBuilder();
        this.lsElementQueue = new ArrayList<String>();
        this.bTagClosed = true;
    }

    public void startElement(String sElementName) {
        sElementName = Utilities.escapeXML(sElementName);
        if (!this.bTagClosed) {
            this.doc.append(">");
            this.bTagClosed = true;
        }
        this.doc.append("<" + sElementName);
        this.lsElementQueue.add(sElementName);
        this.bTagClosed = false;
    }

    /**
     * Each call must match an earlier startElement; with no element open, get(-1) throws. An
     * element with no children is written as an open and a close tag, not self-closed.
     */
    public void endElement() {
        if (!this.bTagClosed) {
            this.doc.append(">");
            this.bTagClosed = true;
        }
        int iLast = this.lsElementQueue.size() - 1;
        this.doc.append("</" + this.lsElementQueue.get(iLast) + ">");
        this.lsElementQueue.remove(iLast);
    }

    public void writeElement(String sElementName, String sInnerText) {
        // Any exception here is swallowed, so the element is left out and building carries on.
        try {
            sElementName = Utilities.escapeXML(sElementName);
            sInnerText = Utilities.escapeXML(sInnerText);

            if (!this.bTagClosed) {
                this.doc.append(">");
                this.bTagClosed = true;
            }
            this.doc.append("<" + sElementName + ">" + sInnerText + "</" + sElementName + ">");
        } catch (Exception x) {
        }
    }

    /**
     * Must come right after startElement and before any child; otherwise the attribute text lands
     * outside a tag.
     */
    public void writeAttribute(String sAttribute, String sValue) {
        sAttribute = Utilities.escapeXML(sAttribute);
        sValue = Utilities.escapeXML(sValue);
        this.doc.append(" " + sAttribute + "=\"" + sValue + "\"");
    }

    public void appendRecordset(Recordset recordset) {
        // Writes nothing for an empty recordset; otherwise one table-named element wrapping a
        // DataRow per row, with one child per non-null cell, so null cells are absent rather than
        // empty.
        if (recordset.recordCount > 0) {
            this.startElement(recordset.TableName);
            for (int iRow = 0; iRow < recordset.recordCount; iRow++) {
                this.startElement("DataRow");
                Record row = recordset.getRow(iRow);
                for (int iColumn = 0; iColumn < recordset.iColumnCount; iColumn++) {
                    if (row.getData(iColumn) != null)
                        this.writeElement(recordset.getColumnNameAtIndex(iColumn), row.getData(iColumn));
                }
                this.endElement();
            }
            this.endElement();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return this.doc.toString();
    }

}

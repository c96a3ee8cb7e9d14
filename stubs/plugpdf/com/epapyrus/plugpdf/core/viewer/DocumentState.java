// Stand-in for the unavailable PlugPDF SDK: how ReaderView's openFile ended.
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {

    public enum OPEN { SUCCESS, WRONG_PASSWD, CORRUPTED }
}

package com.belravia.mast.mastapp.models;

/**
 * Plain holder with public fields; each stays null until assigned.
 */
public class PostFileModel {

    /* Content of the file */
    public String Content;
    /* Name of the file */
    public String Name;
    /* Extension of the file */
    public String Extension;

}

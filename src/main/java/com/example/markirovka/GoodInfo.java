/*
 * Plain data holder that Gson fills from the server's JSON reply about one scanned item.
 */
package com.example.markirovka;

public class GoodInfo {
    public String barcode;
    public boolean exist;
    public String artikul;
    public String goodkindname;
    public boolean marked;
    public String comment;
    public String sex;
    public String goodname;

}

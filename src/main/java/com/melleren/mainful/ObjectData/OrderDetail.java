/*
 * Holds the display text for an order; CreateDummyData sets the four text fields to fixed literals
 * and leaves ID unchanged.
 */
package com.melleren.mainful.ObjectData;

public class OrderDetail {
    public int ID;
    public String PlaceName, TransactionTime, ElapsedTime, BookingCode;

    public void CreateDummyData() {
        PlaceName = "PlaceName";
        TransactionTime = "xxth month xxxx, xx.xx";
        BookingCode = "B00K1N9C0D3";
        ElapsedTime = "6:66";
    }
}

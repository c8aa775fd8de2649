/*
 * Holds one delivery order as a plain mutable record of shipper and receiver details, pickup date
 * and time, service, status codes and driver and sorting fields. Seven constructors fill different
 * subsets of the fields. Whatever a constructor leaves out keeps the Java default: 0 for int
 * fields and null for String fields. Callers must know how an object was built before relying on a
 * field. Every field can be changed later through its setter, with no checks on the values.
 */
package com.sollalor.androidapps.themes;

public class Order {
    /**
     * Separate from order_id: OrderAdapter reports id as the list item id, but it passes order_id
     * to the database when saving sort positions.
     */
    private int id;
    private int order_id;
    private String shipper_name;
    private String shipper_address;
    private String receiver_name;
    private String receiver_address;
    private String pickup_date;
    private String pickup_time;
    private String service;
    /**
     * Kept apart from pickup_date and pickup_time; nothing here derives one from the other.
     */
    private String dateTime;
    private int foreignId;
    /**
     * status and foreignStatus are plain ints with no range check in this class.
     */
    private int status;
    private int foreignStatus;
    private int driver_uid;
    /**
     * Set only by the sixteen-argument constructor or the setter; OrderAdapter saves new row
     * positions to the database, not to this field.
     */
    private int sorting_order;
    /**
     * Used as a flag: OrderAdapter tints a row only when this is exactly 1, so the default 0 and
     * any other value look unsorted.
     */
    private int is_sorted;

    /**
     * Sets id but leaves driver_uid, sorting_order and is_sorted at 0.
     */
    public Order(int id, int order_id, String shipper_name, String shipper_address, String receiver_name, String receiver_address, String pickup_date, String pickup_time, String service, String dateTime, int foreignId, int status, int foreignStatus) {
        this.id = id;
        this.order_id = order_id;
        this.shipper_name = shipper_name;
        this.shipper_address = shipper_address;
        this.receiver_name = receiver_name;
        this.receiver_address = receiver_address;
        this.pickup_date = pickup_date;
        this.pickup_time = pickup_time;
        this.service = service;
        this.dateTime = dateTime;
        this.foreignId = foreignId;
        this.status = status;
        this.foreignStatus = foreignStatus;
    }

    /**
     * Only order_id is set and all strings stay null. OrderAdapter calls methods on shipper_name
     * and pickup_date, so such an object cannot be shown as a row.
     */
    public Order(int order_id){
        this.order_id = order_id;
    }

    /**
     * Carries just order_id and status; every other field keeps its default.
     */
    public Order(int order_id, int status){
        this.order_id = order_id;
        this.status = status;
    }

    public int getSorting_order() {
        return sorting_order;
    }

    public void setSorting_order(int sorting_order) {
        this.sorting_order = sorting_order;
    }

    /**
     * Sets driver_uid but not id, so id stays 0 and every object built this way reports item id 0
     * in OrderAdapter.
     */
    public Order(int order_id, String shipper_name, String shipper_address, String receiver_name, String receiver_address, String pickup_date, String pickup_time, String service, String dateTime, int foreignId, int status, int foreignStatus, int driver_uid) {
        this.order_id = order_id;
        this.shipper_name = shipper_name;
        this.shipper_address = shipper_address;
        this.receiver_name = receiver_name;
        this.receiver_address = receiver_address;
        this.pickup_date = pickup_date;
        this.pickup_time = pickup_time;
        this.service = service;
        this.dateTime = dateTime;
        this.foreignId = foreignId;
        this.status = status;
        this.foreignStatus = foreignStatus;
        this.driver_uid = driver_uid;
    }

    /**
     * Same fields as the constructor above plus is_sorted; id and sorting_order still stay 0.
     */
    public Order(int order_id, String shipper_name, String shipper_address, String receiver_name, String receiver_address, String pickup_date, String pickup_time, String service, String dateTime, int foreignId, int status, int foreignStatus, int driver_uid, int is_sorted) {
        this.order_id = order_id;
        this.shipper_name = shipper_name;
        this.shipper_address = shipper_address;
        this.receiver_name = receiver_name;
        this.receiver_address = receiver_address;
        this.pickup_date = pickup_date;
        this.pickup_time = pickup_time;
        this.service = service;
        this.dateTime = dateTime;
        this.foreignId = foreignId;
        this.status = status;
        this.foreignStatus = foreignStatus;
        this.driver_uid = driver_uid;
        this.is_sorted = is_sorted;
    }

    /**
     * The only constructor that sets all sixteen fields.
     */
    public Order(int id, int order_id, String shipper_name, String shipper_address, String receiver_name, String receiver_address, String pickup_date, String pickup_time, String service, String dateTime, int foreignId, int status, int foreignStatus, int driver_uid, int sorting_order, int is_sorted) {
        this.id = id;
        this.order_id = order_id;
        this.shipper_name = shipper_name;
        this.shipper_address = shipper_address;
        this.receiver_name = receiver_name;
        this.receiver_address = receiver_address;
        this.pickup_date = pickup_date;
        this.pickup_time = pickup_time;
        this.service = service;
        this.dateTime = dateTime;
        this.foreignId = foreignId;
        this.status = status;
        this.foreignStatus = foreignStatus;
        this.driver_uid = driver_uid;
        this.sorting_order = sorting_order;
        this.is_sorted = is_sorted;
    }

    /**
     * Sets only service; all other fields keep their defaults.
     */
    public Order(String service){
        this.service = service;
    }

    /**
     * Leaves every field at its default, so the object is filled only through setters.
     */
    public Order(){
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getShipper_name() {
        return shipper_name;
    }

    public void setShipper_name(String shipper_name) {
        this.shipper_name = shipper_name;
    }

    public String getShipper_address() {
        return shipper_address;
    }

    public void setShipper_address(String shipper_address) {
        this.shipper_address = shipper_address;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getReceiver_address() {
        return receiver_address;
    }

    public void setReceiver_address(String receiver_address) {
        this.receiver_address = receiver_address;
    }

    public String getPickup_date() {
        return pickup_date;
    }

    /**
     * Keeps the first two slash-separated parts and drops the rest, so "p0/p1/p2" becomes "p0/p1".
     * pickup_date must be non-null and contain at least one "/", or the call throws.
     */
    public String getPickup_date_ddmm() {
        String[] dateParts = this.pickup_date.split("/");
        return dateParts[0] + "/" +dateParts[1];
    }

    public void setPickup_date(String pickup_date) {
        this.pickup_date = pickup_date;
    }

    public String getPickup_time() {
        return pickup_time;
    }

    public void setPickup_time(String pickup_time) {
        this.pickup_time = pickup_time;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getForeignId() {
        return foreignId;
    }

    public void setForeignId(int foreignId) {
        this.foreignId = foreignId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getForeignStatus() {
        return foreignStatus;
    }

    public void setForeignStatus(int foreignStatus) {
        this.foreignStatus = foreignStatus;
    }

    public int getDriver_uid() {
        return driver_uid;
    }

    public void setDriver_uid(int driver_uid) {
        this.driver_uid = driver_uid;
    }

    public int getIs_sorted() {
        return is_sorted;
    }

    public void setIs_sorted(int is_sorted) {
        this.is_sorted = is_sorted;
    }

    /**
     * Prints all sixteen fields in declaration order. String values are wrapped in single quotes,
     * and a null string prints as 'null'.
     */
    @Override
    public String toString() {
        return "Order{" +
                "id=" + id +
                ", order_id=" + order_id +
                ", shipper_name='" + shipper_name + '\'' +
                ", shipper_address='" + shipper_address + '\'' +
                ", receiver_name='" + receiver_name + '\'' +
                ", receiver_address='" + receiver_address + '\'' +
                ", pickup_date='" + pickup_date + '\'' +
                ", pickup_time='" + pickup_time + '\'' +
                ", service='" + service + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", foreignId=" + foreignId +
                ", status=" + status +
                ", foreignStatus=" + foreignStatus +
                ", driver_uid=" + driver_uid +
                ", sorting_order=" + sorting_order +
                ", is_sorted=" + is_sorted +
                '}';
    }
}

/*
 * Holds one purchase as the game describes it: the game's order id, price, product, server and
 * role, plus a free extension string. The pay page reads it through toString, which writes each
 * field under its own name into a JSON object, so renaming a key changes what the page sees. Being
 * Serializable, it can be put into an Intent extra.
 */
package com.sydedex.sdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * What the game fills for the pay page; the page reads it as JSON through getPayParams().
 */
public class PayParams implements Serializable {

    /**
     * serializable id.
     */
    private static final long serialVersionUID = 4518637016227592704L;

    /**
     * The game's own order id, passed unchanged to the pay page.
     */
    private String orderID;

    /** in fen **/
    private int price;

    private String productId;

    private String productName;

    private String productDesc;

    private int serverID;

    private String serverName;

    private String roleID;

    private String roleName;

    private String extension;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(final String orderID) {
        this.orderID = orderID;
    }

    /**
     * The value is an int of fen, so 600 stands for 6.00 yuan, and Integer.MAX_VALUE caps a price
     * at about 21.47 million yuan.
     */
    public int getPrice() {
        return price;
    }

    public void setPrice(final int price) {
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(final String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(final String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(final String productDesc) {
        this.productDesc = productDesc;
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(final int serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(final String roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(final String roleName) {
        this.roleName = roleName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(final String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        // In Android's JSONObject, put with a null value removes the key, so an unset String field
        // is absent from the JSON while an unset int appears as 0.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("orderID", orderID);
            jsonObject.put("price", price);
            jsonObject.put("productId", productId);
            jsonObject.put("productName", productName);
            jsonObject.put("productDesc", productDesc);
            jsonObject.put("serverID", serverID);
            jsonObject.put("serverName", serverName);
            jsonObject.put("roleID", roleID);
            jsonObject.put("roleName", roleName);
            jsonObject.put("extension", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is JSON text, not a readable description, so printing or logging the object
        // shows that same JSON.
        return jsonObject.toString();
    }
}

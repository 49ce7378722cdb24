/*
 * Holds one stock item as values fixed at construction and read back through getters.
 * AssetsAdapter keys picked quantities by its row id and, through toString(), shows its name in
 * each row.
 */
package com.weldevia.autovumobile;

public final class Asset {

    /**
     * AssetsAdapter looks up and saves picked quantities by this value, not by id.
     */
    private final int rowId;
    private final int id;
    private final String assetId;
    private final String name;
    private final String serialNo;
    /**
     * The retail price is kept as text and is not parsed to a number here.
     */
    private final String retailPrice;
    private final String manufacturerRef;
    private final String supplierRef;
    private final String yourRef;
    private final int modelId;
    private final int vanStock;

    public Asset(int rowId, int id, String assetId, String name, String serialNo, String retailPrice, String manufacturerRef, String supplierRef, String yourRef, int modelId, int vanStock) {
        this.rowId = rowId;
        this.id = id;
        this.assetId = assetId;
        this.name = name;
        this.serialNo = serialNo;
        this.retailPrice = retailPrice;
        this.manufacturerRef = manufacturerRef;
        this.supplierRef = supplierRef;
        this.yourRef = yourRef;
        this.modelId = modelId;
        this.vanStock = vanStock;
    }

    public int getRowId() { return this.rowId; }
    public int getId() { return this.id; }
    public String getAssetId() { return this.assetId; }
    public String getName() { return this.name; }
    public String getSerialNo() { return this.serialNo; }
    public String getRetailPrice() { return this.retailPrice; }
    public String getManufacturerRef() { return this.manufacturerRef; }
    public String getSupplierRef() { return this.supplierRef; }
    public String getYourRef() { return this.yourRef; }
    public int getModelId() { return this.modelId; }
    public int getVanStock() { return this.vanStock; }

    /**
     * ArrayAdapter fills each row's text view from toString(), so the name is what a list of
     * assets shows.
     */
    @Override
    public String toString() {
        return this.name;
    }
}

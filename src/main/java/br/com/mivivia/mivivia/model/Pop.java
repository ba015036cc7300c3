/*
 * Holds the fields of one offer, with a getter and a setter for most of them. Only getStatus
 * changes a value on the way out. equals and hashCode are built from the same ten offer fields, so
 * a pop can be looked up in a hash set or map whatever state the user's copy is in. The public
 * flags startFlipped and anchorPop are plain switches that callers set and read directly.
 */
package br.com.mivivia.mivivia.model;

import com.parse.ParseObject;

import java.util.Date;

/**
 * One offer ("pop") of the user's feed, bound from a UserPops ParseObject (PopBinder) or read from
 * the fetchPop JSON (PopDeserializer). Two pops are equal when they describe the same offer: the
 * user's status, payout and local state are left out.
 */
public class Pop {

    /**
     * Three states rather than a boolean, so a pop whose package has not been checked yet can be
     * told apart from one that was found missing.
     */
    public enum PACKAGE_STATUS {
        INSTALLED,
        NOT_INSTALLED,
        UNKNOWN
    }

    private String id;
    private String title;
    private String desc;
    private String urlImg;
    private String urlApp;
    private String androidPackage;
    private String revenueType;
    private String revenueRate;
    private String categories;
    private String idx;
    /**
     * Boxed, so a pop can have no payout at all (null) as well as a zero one.
     */
    private Double payout;
    private String status;
    private boolean alreadyOpened;
    private Date createDate;
    private long timeToExpire;
    /**
     * Starts as UNKNOWN, so a pop stays unchecked until a caller sets its state.
     */
    private PACKAGE_STATUS appPackageInstalled = PACKAGE_STATUS.UNKNOWN;
    /**
     * The UserPops row this pop was bound from; left out of Gson.
     */
    private transient ParseObject popParseObject;

    /**
     * Neither flag takes part in equals or hashCode, so flipping a card or marking it as an anchor
     * never changes which offer it matches.
     */
    public boolean startFlipped = false;
    public boolean anchorPop = false;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public String getUrlApp() {
        return urlApp;
    }

    public void setUrlApp(String urlApp) {
        this.urlApp = urlApp;
    }

    public String getAndroidPackage() {
        return androidPackage;
    }

    public void setAndroidPackage(String androidPackage) {
        this.androidPackage = androidPackage;
    }

    public void setRevenueType(String revenueType) {
        this.revenueType = revenueType;
    }

    public void setRevenueRate(String revenueRate) {
        this.revenueRate = revenueRate;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public Double getPayout() {
        return payout;
    }

    public void setPayout(Double payout) {
        this.payout = payout;
    }

    /**
     * A pop without a status (an anchor card, or a row that has none) reads as "".
     */
    public String getStatus() {
        return status == null ? "" : status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isAlreadyOpened() {
        return alreadyOpened;
    }

    public void setAlreadyOpened(boolean alreadyOpened) {
        this.alreadyOpened = alreadyOpened;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getTimeToExpire() {
        return timeToExpire;
    }

    public void setTimeToExpire(long timeToExpire) {
        this.timeToExpire = timeToExpire;
    }

    /**
     * Returns one of the three PACKAGE_STATUS values, not a boolean as the name suggests.
     */
    public PACKAGE_STATUS isAppPackageInstalled() {
        return appPackageInstalled;
    }

    public void setAppPackageInstalled(PACKAGE_STATUS appPackageInstalled) {
        this.appPackageInstalled = appPackageInstalled;
    }

    public ParseObject getPopParseObject() {
        return popParseObject;
    }

    public void setPopParseObject(ParseObject popParseObject) {
        this.popParseObject = popParseObject;
    }

    /**
     * Two pops with the same id, title, desc, image and store URLs, package, revenue type and
     * rate, categories and idx are equal. This holds even if one has status "INSTALLED" and payout
     * 2.5 and the other has neither.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than a class check, so an instance of a subclass of Pop can compare
        // equal to a plain Pop.
        if (!(o instanceof Pop)) {
            return false;
        }
        Pop other = (Pop) o;
        return same(id, other.id) && same(title, other.title) && same(desc, other.desc)
                && same(urlImg, other.urlImg) && same(urlApp, other.urlApp)
                && same(androidPackage, other.androidPackage) && same(revenueType, other.revenueType)
                && same(revenueRate, other.revenueRate) && same(categories, other.categories)
                && same(idx, other.idx);
    }

    /**
     * Uses exactly the fields equals compares, so equal pops always give the same hash.
     * Arrays.hashCode counts a null field as 0, so a pop with every field null still hashes
     * without error.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{id, title, desc, urlImg, urlApp, androidPackage,
                revenueType, revenueRate, categories, idx});
    }

    /**
     * Null-safe: two nulls match, but a null and an empty string do not. For example, idx null and
     * idx "" make two pops unequal.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

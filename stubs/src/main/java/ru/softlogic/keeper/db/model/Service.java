// Stand-in for the SmartKeeper model class Service (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class Service extends BaseEntity<Short> {

    private String code;
    private String name;
    private String fullName;
    private String altName;
    private Boolean active;
    private String image2;
    private int minSum;
    private int maxSum;
    private CommissionProfile minCommissionProfile;
    private CommissionProfile maxCommissionProfile;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAltName() {
        return altName;
    }

    public Boolean getActive() {
        return active;
    }

    public String getImage2() {
        return image2;
    }

    public int getMinSum() {
        return minSum;
    }

    public int getMaxSum() {
        return maxSum;
    }

    public CommissionProfile getMinCommissionProfile() {
        return minCommissionProfile;
    }

    public CommissionProfile getMaxCommissionProfile() {
        return maxCommissionProfile;
    }
}

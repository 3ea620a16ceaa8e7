// Stand-in for the SmartKeeper API DTO DTOPointsResponse (ru.softlogic.keeper.api.model.reference).
package ru.softlogic.keeper.api.model.reference;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOPointsResponse extends DTOResponse {
}

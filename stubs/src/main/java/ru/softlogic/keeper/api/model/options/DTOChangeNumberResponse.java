// Stand-in for the SmartKeeper API DTO DTOChangeNumberResponse (ru.softlogic.keeper.api.model.options).
package ru.softlogic.keeper.api.model.options;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOChangeNumberResponse extends DTOResponse {
}

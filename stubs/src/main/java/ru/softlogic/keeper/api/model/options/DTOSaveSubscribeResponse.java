// Stand-in for the SmartKeeper API DTO DTOSaveSubscribeResponse (ru.softlogic.keeper.api.model.options).
package ru.softlogic.keeper.api.model.options;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOSaveSubscribeResponse extends DTOResponse {
}

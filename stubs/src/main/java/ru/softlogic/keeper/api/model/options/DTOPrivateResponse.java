// Stand-in for the SmartKeeper API DTO DTOPrivateResponse (ru.softlogic.keeper.api.model.options).
package ru.softlogic.keeper.api.model.options;

import ru.softlogic.keeper.api.model.DTOResponse;

public class DTOPrivateResponse extends DTOResponse {
}

/*
 * Lets a sub-presenter ask its owner to move playback to the local or cast presenter.
 */
package com.evvania.kaltura.kmsapplication.playkit.presenter;

public interface SubPresenterControllerInterface {
    void requestActivatePresenter(PresentersType presentersType);

    enum PresentersType {
        LOCAL_PLAYER_PRESENTER,
        CAST_PRESENTER,
    }
}

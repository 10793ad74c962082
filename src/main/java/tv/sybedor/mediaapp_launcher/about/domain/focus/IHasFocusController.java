package tv.sybedor.mediaapp_launcher.about.domain.focus;

/**
 * Интерфейс для активити, возвращающих контроллер фокуса
 */
public interface IHasFocusController {
    BaseFocusController getFocusController();
}

package tv.sybedor.mediaapp_launcher.about.domain.focus;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Общий класс для контроллеров, управляющих фокусом при нажатии клавиш
 */
public abstract class BaseFocusController {

    private final String TAG = getClass().getName();

    // Таблица переходов по нажатию клавиш
    private List<TableRow> table = new ArrayList<>();

    // Отображение состояний на обработчики состояний
    private Map<Integer, IEventHandler> eventHandlers = new HashMap<>();

    // Отображение вью на номера состояний
    protected Map<Integer, View> views = new HashMap<>();

    // Контроллер, с которого был получен фокус текущим контроллером
    private BaseFocusController parent;

    // Имеет ли данный контроллер фокус сейчас
    private boolean hasFocus;

    /**
     * Номер текущего фокусируемого вью
     */
    protected int currentState;

    // Предыдущий номер текущего фокусируемого вью (при возврате фокуса с дочернего контроллера)
    private int lastState;

    public BaseFocusController() {
        initStateTable(table);
        initEventHandlers(eventHandlers);
        initViewMap(views);

        currentState = findInitialState(getInitialState());
        lastState = currentState;

        for (Map.Entry<Integer, View> entry : views.entrySet()) {
            final int state = entry.getKey();
            final View v = entry.getValue();

            v.setOnTouchListener((v1, event) -> {
                setFocus(state, event.getAction());
                return true;
            });
        }
    }

    /**
     * Инициализация таблицы переходов между состояниями. Реализуется в производном классе,
     * вызывается из конструктора базового класса.
     */
    public abstract void initStateTable(List<TableRow> table);

    /**
     * Инициализация отображения состояний на обработчики событий. Реализуется в производном классе,
     * вызывается из конструктора базового класса.
     */
    public abstract void initEventHandlers(Map<Integer, IEventHandler> eventHandlers);

    /**
     * Инициализация отображения состояний на вью. Реализуется в производном классе,
     * вызывается из конструктора базового класса.
     */
    public abstract void initViewMap(Map<Integer, View> viewMap);

    /**
     * Состояния, в которых происходит фокусирование на данном вью при переключении на него с
     * вышестоящего (первое видимое из списка)
     */
    public abstract int[] getInitialState();

    /**
     * Обработать нажатие клавиши
     *
     * @param keyCode Номер клавиши
     * @return Обработана ли клавиша
     */
    public boolean handleEvent(int keyCode) {
        for (TableRow row : table) {
            if (currentState == row.currentState && keyCode == row.event) {
                // Поиск первого видимого состояния, на которое можно переключиться
                for (int state : row.nextStates) {
                    // Если состояние связано с вью и она невидима, то переключиться на нее нельзя
                    if (views.containsKey(state) && views.get(state).getVisibility() != View.VISIBLE) {
                        continue;
                    }

                    lastState = currentState;
                    currentState = state;

                    changeFocus(lastState, currentState);

                    if (eventHandlers.containsKey(state)) {
                        eventHandlers.get(state).handleEvent(keyCode);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Есть ли у данного контроллера фокус сейчас
     */
    public boolean hasFocus() {
        return hasFocus;
    }

    /**
     * Передать фокус контроллеру из корневого класса
     */
    public void passFocus() {
        passFocusFrom(null);
    }

    /**
     * передать фокус контроллеру из производного класса
     */
    public void setFocus(int state) {
        lastState = currentState;
        currentState = state;
        hasFocus = true;

        changeFocus(lastState, currentState);

        if (eventHandlers.containsKey(state)) {
            eventHandlers.get(state).handleEvent(-1);
        }
    }

    public void setFocus(int state, int keyCode) {
        lastState = currentState;
        currentState = state;
        hasFocus = true;

        changeFocus(lastState, currentState);

        if (eventHandlers.containsKey(state)) {
            eventHandlers.get(state).handleEvent(keyCode);
        }
    }

    /**
     * Передача фокуса контроллеру с наибольшим приоритетом (от top-level к leaf)
     */
    public boolean passFocusFrom(BaseFocusController previousController) {
        int state = findInitialState(getInitialState());
        if (state == -1) return false;

        parent = previousController;
        if (parent != null) {
            parent.hasFocus = false;
        }

        hasFocus = true;

        currentState = state;

        setFocus(state);

        return true;
    }

    /**
     * Возврат фокуса родительскому контроллеру, с которого он был получен
     */
    public void returnFocus() {
        hasFocus = false;

        if (parent != null) {
            parent.hasFocus = true;
            parent.currentState = parent.lastState;
            parent.focusReturned();

            parent = null;
        }
    }

    /**
     * Метод, вызываемый в родительском контроллере при возврате фокуса дочерним.
     */
    public void focusReturned() { }

    /**
     * Пустой обработчик передачи фокуса для переопределения в производных классах.
     */
    public void focusPassed() { }

    /**
     * Переключает фокус с одного вью на другое
     *
     * @param prevState Предыдущий фокусируемый вью
     * @param newState  Следующий фокусируемый вью
     */
    private void changeFocus(int prevState, int newState) {
        if (views.containsKey(prevState)) {
            final View v = views.get(prevState);
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }

        if (views.containsKey(newState)) {
            final View v = views.get(newState);
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
        }
    }

    /**
     * Находит первое видимое состояние из списка стартовых состояний. Используется при передаче фокуса.
     *
     * @param startStates Список возможных стартовых состояний
     * @return Найденное состояние или -1
     */
    private int findInitialState(int[] startStates) {
        for (int i : startStates) {
            if (views.containsKey(i) && views.get(i).getVisibility() == View.VISIBLE) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Строка таблицы переключений. Вложенность: (1) текущее состояние - (2) принимаемый код клавиши
     * - (3) список возможных переключений по очередности : какое состояние включить
     */
    public class TableRow {
        final int currentState;
        final int event;
        final int[] nextStates;

        public TableRow(int currentState, int event, int[] nextStates) {
            this.currentState = currentState;
            this.event = event;
            this.nextStates = nextStates;
        }
    }

    /**
     * Интерфейс обработчика события - код клавиши
     */
    public interface IEventHandler {
        void handleEvent(int keyCode);
    }
}
